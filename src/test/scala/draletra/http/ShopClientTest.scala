/*
 * Checks the generated ShopClient against ShopServer, the path, query and body that each verb
 * records on RecordingHttpClient, how a Search case class becomes query pairs, and how a
 * WrappedType compares with its raw value.
 */
package draletra.http

import draletra.http.client.HttpClient.Configuration
import draletra.http.example.CirceBackend.{CirceJSend, JdkHttpClient}
import draletra.http.example._
import draletra.http.internal.WrappedType
import draletra.http.jsend.JSend
import draletra.http.stubs.ShopServer
import io.circe.Json
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

import scala.util.Success

final case class Label(value: String) extends WrappedType[String]

class ShopClientTest {
  private val apple = NewItem("apple", 0.5, Category.food, Set("fruit"))
  /**
   * A JSend success around an Item, packed with CirceJSend so that the item routes decode it.
   */
  private val appleReply = CirceJSend.packJSend[Item].apply(JSend.Success(Item(1, "apple", 0.5, Category.food, Set("fruit"))))
  /**
   * An address that is never contacted, because the recorder tests replace the transport, and the
   * first test shadows this with its own.
   */
  private implicit val configuration: Configuration = Configuration("http://127.0.0.1:1")

  @Test def materializedPathsReachTheirRoutesOnTheStandIn(): Unit = {
    val server = new ShopServer(0)
    try {
      implicit val configuration: Configuration = Configuration(server.baseUrl)
      val shop = new ShopClient(new JdkHttpClient)
      // The first create on a new server gives the item that the later calls compare against.
      val created = shop.items.create.call(apple).get.right.get
      assertEquals(Success(Right(List(created))), shop.items.list.call())
      assertEquals(Success(Right(created)), shop.items(created.id).get.call())
      assertEquals(Success(Right(List(created))), shop.items.search.call(Search("pp", Category.food, None, Nil)))
    } finally server.stop()
  }

  @Test def eachVerbAndCallableShapeSendsItsQueryAndBody(): Unit = {
    val recorder = new RecordingHttpClient(appleReply)
    val shop = new ShopClient(recorder)
    shop.items.list.call()
    // With maxPrice None and empty tags, only text and category become pairs.
    shop.items.search.call(Search("a", Category.toys, None, Nil))
    shop.items.create.call(apple)
    shop.items(1).put.call(apple)
    shop.items(1).patch.call(Tags(Set("sale")), PriceChange(0.4))
    shop.items(1).delete.call()
    assertEquals(
      List(
        RecordedCall("GET", "/items", Set.empty, None),
        RecordedCall("GET", "/items/search", Set("text" -> "a", "category" -> "toys"), None),
        RecordedCall("POST", "/items", Set.empty, Some(apple.asJson)),
        RecordedCall("PUT", "/items/1", Set.empty, Some(apple.asJson)),
        RecordedCall("PATCH", "/items/1", Set("add" -> "sale"), Some(Json.obj("price" -> 0.4.asJson))),
        RecordedCall("DELETE", "/items/1", Set.empty, None)),
      recorder.calls.toList)
  }

  @Test def aQueryCaseClassBecomesItsPairs(): Unit = {
    val recorder = new RecordingHttpClient(appleReply)
    val shop = new ShopClient(recorder)
    // "ap ple" stays raw because the recorder sees the pairs before URL encoding. Each tag becomes
    // its own "tags" pair, and Price(2.5) becomes "2.5".
    shop.items.search.call(Search("ap ple", Category.food, Some(Price(2.5)), List("fruit", "red")))
    // An empty text is still sent as a pair with an empty value.
    shop.items.search.call(Search("", Category.tools, None, Nil))
    assertEquals(
      List(
        Set("text" -> "ap ple", "category" -> "food", "maxPrice" -> "2.5", "tags" -> "fruit", "tags" -> "red"),
        Set("text" -> "", "category" -> "tools")),
      recorder.calls.map(_.query).toList)
  }

  /**
   * A WrappedType equals its raw string and shares its hash, converts implicitly to String, and
   * returns false rather than throwing when compared with null.
   */
  @Test def aWrapperIsItsRawValue(): Unit = {
    assertTrue(Label("a") == "a")
    assertTrue(Label("a") == Label("a"))
    assertFalse(Label("a") == Label("b"))
    assertFalse(Label("a").equals(null))
    assertEquals("a".hashCode, Label("a").hashCode)
    val raw: String = Label("a")
    assertEquals("a", raw)
  }
}
