/*
 * Checks how three client kinds report each JSend outcome, against ShopServer and
 * RecordingHttpClient. JsendWrapped returns each outcome as a Left holding its ClientException and
 * request. JsendFlatError returns plain results and raises failures in the Try.
 * KeepExpectedFailures keeps only declared failures as Left values. JUnit builds a fresh instance,
 * and so a fresh server, for each test, and @After stops it.
 */
package draletra.http

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue

import draletra.http.client.ClientException._
import draletra.http.client.HttpClient.Configuration
import draletra.http.client.{HttpClient, HttpOps, ServerDefinition, materializeApi}
import draletra.http.example.CirceBackend._
import draletra.http.example.ItemFailure.NotFound
import draletra.http.example._
import draletra.http.internal.DefaultSerializers
import draletra.http.stubs.ShopServer
import io.circe.syntax._
import io.circe.{Decoder, Encoder, Json}
import org.junit.Assert._
import org.junit.{After, Test}
import org.slf4j.Logger
import org.slf4j.event.SubstituteLoggingEvent
import org.slf4j.helpers.SubstituteLogger

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Takes a logger so that the test can read the messages it gets.
 */
@materializeApi
class LoggedShopClient(ws: HttpClient[Try, Json], logger: Logger)
  extends HttpOps.JsendWrapped[Try, Json, Decoder, Encoder](ws, logger)
    with ServerDefinition[ShopApi]
    with DefaultSerializers

@materializeApi
class FlatShopClient(ws: HttpClient[Try, Json])
  extends HttpOps.JsendFlatError[Try, Json, Decoder, Encoder](ws)
    with ServerDefinition[ShopApi]
    with DefaultSerializers

@materializeApi
class KeepingShopClient(ws: HttpClient[Try, Json])
  extends HttpOps.KeepExpectedFailures[Try, Json, Decoder, Encoder](ws)
    with ServerDefinition[ShopApi]
    with DefaultSerializers

class JSendOutcomesTest {
  /**
   * A new server per test means item ids start at 1 in each test.
   */
  private val server = new ShopServer(0)
  private implicit val configuration: Configuration = Configuration(server.baseUrl)
  private val apple = NewItem("apple", 0.5, Category.food, Set("fruit"))

  @After def stopServer(): Unit = server.stop()

  @Test def jsendWrappedGivesEachOutcomeWithItsRequest(): Unit = {
    val events = new LinkedBlockingQueue[SubstituteLoggingEvent]
    // SubstituteLogger puts each event in the queue, and logged reads their messages in order.
    val logger = new SubstituteLogger("test", events, false)
    def logged = events.asScala.map(_.getMessage).toList
    val shop = new LoggedShopClient(new JdkHttpClient, logger)

    val created = shop.items.create.call(apple)
    assertEquals(Success(Right(Item(1, "apple", 0.5, Category.food, Set("fruit")))), created)

    // Both invalid fields are reported together in one data object, keyed by field.
    shop.items.create.call(apple.copy(name = "", price = -1)) match {
      case Success(Left(InputDataError(data, request))) =>
        assertEquals(Json.obj("name" -> "must not be empty".asJson, "price" -> "must not be negative".asJson), data)
        assertEquals("POST /items", s"${request.method} ${request.path}")
      case other => fail(s"expected InputDataError, got $other")
    }
    shop.items(9).get.call() match {
      case Success(Left(ExpectedFailure(NotFound(9), request))) => assertEquals("/items/9", request.path)
      case other => fail(s"expected the declared NotFound, got $other")
    }
    // delete declares no failures, so the 404 error comes back as ServerError with its message,
    // code and raw data.
    shop.items(9).delete.call() match {
      case Success(Left(ServerError("no item 9", Some(404), Some(data), request))) =>
        assertEquals(Json.obj("id" -> 9.asJson), data)
        assertEquals("DELETE", request.method)
      case other => fail(s"expected ServerError for the undeclared code, got $other")
    }

    val notAnItem = Json.obj("status" -> "success".asJson, "data" -> "pear".asJson)
    // The recorder answers with a JSend success whose data "pear" is not an Item, giving
    // InvalidData that carries the data.
    new LoggedShopClient(new RecordingHttpClient(notAnItem), logger).items(1).get.call() match {
      case Success(Left(InvalidData(data, _, _))) => assertEquals("pear".asJson, data)
      case other => fail(s"expected InvalidData for the result, got $other")
    }
    val notAFailure = Json.obj("status" -> "error".asJson, "message" -> "gone".asJson, "code" -> 404.asJson, "data" -> 1.asJson)
    // A 404 error whose data 1 cannot decode as NotFound is also InvalidData.
    new LoggedShopClient(new RecordingHttpClient(notAFailure), logger).items(1).get.call() match {
      case Success(Left(InvalidData(data, _, _))) => assertEquals(1.asJson, data)
      case other => fail(s"expected InvalidData for the declared failure, got $other")
    }
    // None of the outcomes so far logged anything.
    assertEquals(Nil, logged)

    val notJSend = Json.obj("hello" -> "world".asJson)
    // Without a "status" field the envelope does not decode, so the result is InvalidEnvelope, and
    // one line is logged.
    new LoggedShopClient(new RecordingHttpClient(notJSend), logger).items(1).get.call() match {
      case Success(Left(InvalidEnvelope(data, _, request))) => assertEquals((notJSend, "GET"), (data, request.method))
      case other => fail(s"expected InvalidEnvelope, got $other")
    }
    assertEquals(List("[core] GET /items/1 received invalid jsend"), logged)

    // The socket is closed before the call, so connecting to its port fails and the transport's
    // Failure comes out as CommunicationError.
    val closedPort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    // The configuration is passed explicitly here, in place of the implicit one.
    shop.items.list.call()(Configuration(s"http://127.0.0.1:$closedPort")) match {
      case Success(Left(CommunicationError(_, request))) => assertEquals("/items", request.path)
      case other => fail(s"expected CommunicationError, got $other")
    }
    assertEquals("[core] GET /items request error", logged.last)
  }

  @Test def jsendFlatErrorGivesPlainResultsAndRaisesEveryFailure(): Unit = {
    val shop = new FlatShopClient(new JdkHttpClient)
    assertEquals(Success(Item(1, "apple", 0.5, Category.food, Set("fruit"))), shop.items.create.call(apple))
    shop.items(9).get.call() match {
      case Failure(ExpectedFailure(NotFound(9), _)) =>
      case other => fail(s"expected the declared NotFound raised, got $other")
    }
  }

  @Test def keepExpectedFailuresKeepsOnlyTheDeclaredOnes(): Unit = {
    val shop = new KeepingShopClient(new JdkHttpClient)
    val created: Item = shop.items.create.call(apple).get.value
    // get declares failures, so its result holds an Either.
    assertEquals(Right(created), shop.items(1).get.call().get.value)
    assertEquals(Left(NotFound(9)), shop.items(9).get.call().get.value)
    shop.items(9).delete.call() match {
      // delete declares no failures, so its 404 is raised rather than kept.
      case Failure(ServerError(_, Some(404), _, _)) =>
      case other => fail(s"expected ServerError raised, got $other")
    }
  }
}
