/*
 * Checks that @Named gives a path parameter its caller-facing name, including a parameter called
 * currentPath, the same name as the macro's private path field. The argument's value becomes a
 * path segment both in a nested branch and on a top-level leaf.
 */
package draletra.http

import draletra.http.client.HttpClient.Configuration
import draletra.http.client.{HttpClient, HttpOps, ServerDefinition, materializeApi}
import draletra.http.example.CirceBackend._
import draletra.http.example.{Item, ItemApi}
import draletra.http.internal.DefaultSerializers
import io.circe.{Decoder, Encoder, Json}
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

trait NamedApi {
  def items: NamedItemsApi

  /**
   * A top-level leaf with a parameter becomes apply on the client itself, so it reaches "/7".
   */
  def item(@Named("itemId") currentPath: Int): GET[NoQueryParam, Item]
}

trait NamedItemsApi {
  def item(@Named("itemId") currentPath: Int): ItemApi
}

@materializeApi
class NamedClient(ws: HttpClient[Try, Json])
  extends HttpOps.JsendWrapped[Try, Json, Decoder, Encoder](ws)
    with ServerDefinition[NamedApi]
    with DefaultSerializers

class NamedTest {
  @Test def aNamedParameterTakesItsNameAndReachesItsPath(): Unit = {
    // This address is never contacted, because the recorder replaces the transport.
    implicit val configuration: Configuration = Configuration("http://127.0.0.1:1")
    // The Null reply makes each call's outcome irrelevant, since only the recorded paths are
    // checked.
    val recorder = new RecordingHttpClient(Json.Null)
    val api = new NamedClient(recorder)
    api.items(itemId = 5).get.call()
    api(itemId = 7).call()
    assertEquals(List("/items/5", "/7"), recorder.calls.map(_.path).toList)
  }
}
