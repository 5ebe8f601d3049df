/*
 * Each request is routed under the instance lock, so the item map and lastId change one call at a
 * time; any exception, such as an undecodable body or a query pair without '=', becomes a JSend
 * error. Status is 200 for success, 400 for fail, else the error's code or 500. Writes pass
 * through store, which answers fail for an empty name or negative price.
 */
package draletra.http.stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import draletra.http.example.CirceBackend.CirceJSend
import draletra.http.example.{Item, NewItem, PriceChange}
import draletra.http.jsend.JSend
import io.circe.syntax._
import io.circe.{Decoder, Json}

import scala.collection.mutable
import scala.util.Try

/**
 * Stand-in for the JSend web service that the example calls: a small shop on the JDK's HTTP
 * server, bound to 127.0.0.1 on the port it is handed (0 for a free one), holding its items in
 * memory. Every reply is a JSend envelope written through the example's server JSendEnvelope.
 */
final class ShopServer(port: Int) {
  private val items = mutable.LinkedHashMap.empty[Int, Item]
  private var lastId = 0
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (exchange: HttpExchange) => answer(exchange))
  server.start()

  def baseUrl: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  private object Id {
    def unapply(segment: String): Option[Int] = Try(segment.toInt).toOption
  }

  private def answer(exchange: HttpExchange): Unit = {
    val verb = exchange.getRequestMethod
    val path = exchange.getRequestURI.getPath
    val reply = Try(synchronized(route(verb, path.split("/").filter(_.nonEmpty).toList, exchange)))
      .recover { case exception => JSend.Error[Json](s"$verb $path failed: ${exception.getMessage}") }
      .get
    val status = reply match {
      case JSend.Success(_) => 200
      case JSend.Fail(_) => 400
      case JSend.Error(_, code, _) => code.getOrElse(500)
    }
    val bytes = CirceJSend.packJSend[Json].apply(reply).noSpaces.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def route(verb: String, segments: List[String], exchange: HttpExchange): JSend[Json] = {
    lazy val query = Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map { pair =>
      val Array(key, value) = pair.split("=", 2).map(URLDecoder.decode(_, UTF_8))
      key -> value
    }
    def values(key: String) = query.collect { case (`key`, value) => value }
    def body[A: Decoder] = io.circe.parser.decode[A](new String(exchange.getRequestBody.readAllBytes(), UTF_8)).toTry.get

    (verb, segments) match {
      case ("GET", List("items")) => JSend.Success(items.values.toList.asJson)
      case ("GET", List("items", "search")) =>
        val found = items.values.filter { item =>
          values("text").forall(item.name.contains(_)) &&
          values("category").forall(_ == item.category.toString) &&
          values("maxPrice").forall(item.price <= _.toDouble) &&
          values("tags").forall(item.tags.contains)
        }
        JSend.Success(found.toList.asJson)
      case ("POST", List("items")) => store(lastId + 1, body[NewItem])
      case (_, List("items", Id(id))) if !items.contains(id) =>
        JSend.Error(s"no item $id", Some(404), Some(Json.obj("id" -> id.asJson)))
      case ("GET", List("items", Id(id))) => JSend.Success(items(id).asJson)
      case ("PUT", List("items", Id(id))) => store(id, body[NewItem])
      case ("PATCH", List("items", Id(id))) =>
        val item = items(id)
        store(id, NewItem(item.name, body[PriceChange].price, item.category, item.tags ++ values("add")))
      case ("DELETE", List("items", Id(id))) => JSend.Success(items.remove(id).get.asJson)
      case _ => JSend.Error(s"no route for $verb /${segments.mkString("/")}", Some(404))
    }
  }

  private def store(id: Int, newItem: NewItem): JSend[Json] = {
    val faults = List(
      "name" -> "must not be empty" -> newItem.name.isEmpty,
      "price" -> "must not be negative" -> (newItem.price < 0)
    ).collect { case ((field, fault), true) => field -> fault.asJson }
    if (faults.nonEmpty) JSend.Fail(Json.obj(faults: _*))
    else {
      val item = Item(id, newItem.name, newItem.price, newItem.category, newItem.tags)
      items(id) = item
      lastId = math.max(lastId, id)
      JSend.Success(item.asJson)
    }
  }
}
