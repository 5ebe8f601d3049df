/*
 * Starts a ShopServer, builds a ShopClient over JdkHttpClient with the server's base URL as the
 * implicit configuration, then calls each route in turn and prints every outcome. The later calls
 * use items 1 and 2, made by the first two creates, and the last two calls show a rejected input
 * and a declared failure. The server is stopped in finally even if a call throws.
 */
package draletra.http.example

import draletra.http.client.ClientException
import draletra.http.client.ClientException.{ExpectedFailure, InputDataError}
import draletra.http.client.HttpClient.Configuration
import draletra.http.example.CirceBackend.JdkHttpClient
import draletra.http.stubs.ShopServer
import io.circe.Json

import scala.util.{Failure, Success, Try}

/**
 * Runs a ShopClient against the shop stand-in on a free loopback port and prints each result.
 */
object ShopExample {

  def main(args: Array[String]): Unit = {
    // Port 0 lets a free port be chosen, and baseUrl reports it.
    val server = new ShopServer(0)
    try {
      implicit val configuration: Configuration = Configuration(server.baseUrl)
      val shop = new ShopClient(new JdkHttpClient)

      show("create", shop.items.create.call(NewItem("apple", 0.5, Category.food, Set("fruit", "red"))))
      show("create", shop.items.create.call(NewItem("hammer", 12.0, Category.tools, Set("steel"))))
      show("list", shop.items.list.call())
      show("search", shop.items.search.call(Search("app", Category.food, Some(Price(1.0)), List("fruit"))))
      show("get 1", shop.items(1).get.call())
      show("put 2", shop.items(2).put.call(NewItem("mallet", 9.5, Category.tools, Set("wood"))))
      show("patch 1", shop.items(1).patch.call(Tags(Set("sale")), PriceChange(0.4)))
      show("delete 2", shop.items(2).delete.call())
      show("list", shop.items.list.call())
      show("create with an empty name", shop.items.create.call(NewItem("", 1.0, Category.toys, Set.empty)))
      show("get 99", shop.items(99).get.call())
    } finally server.stop()
  }

  /**
   * The outer Try holds transport or parse failures, and the inner Either separates a result from
   * a ClientException. NotFound is matched before the general Left so that it gets its own text.
   */
  private def show(what: String, result: Try[Either[ClientException[Json, _], Any]]): Unit = {
    val shown = result match {
      case Success(Right(value)) => value.toString
      case Success(Left(ExpectedFailure(ItemFailure.NotFound(id), _))) => s"declared failure NotFound($id)"
      case Success(Left(InputDataError(data, request))) =>
        s"InputDataError on ${request.method} ${request.path}: ${data.noSpaces}"
      case Success(Left(other)) => s"${other.getClass.getSimpleName} on ${other.request.method} ${other.request.path}"
      case Failure(exception) => s"transport failed: $exception"
    }
    println(s"$what: $shown")
  }
}
