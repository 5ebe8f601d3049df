/*
 * Supplies the pieces a generated client needs for circe JSON, scala.util.Try and the JDK's HTTP
 * client. TryOps gives the effect operations. CircePickling turns values into Json with an Encoder
 * and decodes Json into a Try. CirceJSend reads and writes the JSend envelope around any payload
 * codec. JdkHttpClient is the transport. The shop files import this object's members, so the
 * implicits are found there, while a JdkHttpClient is passed to each client. A call's reply goes
 * through the transport as Json, then through the envelope decoder, then through the payload
 * decoder.
 */
package draletra.http.example

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpRequest, HttpClient => JdkClient}
import java.nio.charset.StandardCharsets.UTF_8

import draletra.http.client.HttpClient.Configuration
import draletra.http.client.Query.{ParameterKey, ParameterValue}
import draletra.http.client.{HttpClient, MonadOps, Pickling}
import draletra.http.jsend.JSend
import draletra.http.{client, server}
import io.circe.{Decoder, Encoder, Json}

import scala.util.{Failure, Success, Try}

/**
 * The caller's backend: circe for the data, scala.util.Try for the effect, and the JDK's HTTP
 * client for the transport.
 */
object CirceBackend {

  implicit object TryOps extends MonadOps[Try] {
    def pure[A](a: A): Try[A] = Success(a)

    def error[A](throwable: Throwable): Try[A] = Failure(throwable)

    def flatMap[A, B](m: Try[A])(f: A => Try[B]): Try[B] = m.flatMap(f)

    /**
     * The catch-all partial function sends every Failure to f, and a Success passes through
     * untouched.
     */
    def recover[A](m: Try[A])(f: Throwable => Try[A]): Try[A] = m.recoverWith { case throwable => f(throwable) }

    /**
     * Try.filter turns a Success that fails the predicate into a Failure holding a
     * NoSuchElementException.
     */
    def filter[A](m: Try[A])(f: A => Boolean): Try[A] = m.filter(f)
  }

  implicit object CircePickling extends Pickling[Json, Decoder, Encoder, Try] {
    def serialize[A](a: A)(serializer: Encoder[A]): Json = serializer(a)

    /**
     * decodeJson yields Either[DecodingFailure, A], and toTry turns a Left into a Failure that
     * carries the DecodingFailure.
     */
    def extract[A](data: Json)(extractor: Decoder[A]): Try[A] = extractor.decodeJson(data).toTry
  }

  implicit object CirceJSend extends client.JSendEnvelope[Decoder] with server.JSendEnvelope[Encoder] {
    /**
     * Matches the JSON string against the names of the JSend.Status values, so any other string
     * fails to decode.
     */
    private val statusDecoder = Decoder.decodeEnumeration(JSend.Status)

    /**
     * Reads "status" first. For success and fail, "data" must decode as A. Every other status
     * reads a required "message", and "code" and "data" may be missing. For example,
     * {"status":"error","message":"gone"} gives JSend.Error("gone", None, None).
     */
    implicit def unpackJSend[A](implicit extractor: Decoder[A]): Decoder[JSend[A]] = Decoder.instance { cursor =>
      cursor.get("status")(statusDecoder).flatMap {
        case JSend.Status.success => cursor.get[A]("data").map(JSend.Success(_))
        case JSend.Status.fail => cursor.get[A]("data").map(JSend.Fail(_))
        case _ =>
          for {
            message <- cursor.get[String]("message")
            code <- cursor.get[Option[Int]]("code")
            data <- cursor.get[Option[A]]("data")
          } yield JSend.Error(message, code, data)
      }
    }

    /**
     * Writes status strings from the enumeration's toString, so they match the names that
     * statusDecoder accepts. For Error, "code" and "data" are always written, and None becomes
     * JSON null.
     */
    implicit def packJSend[A](implicit serializer: Encoder[A]): Encoder[JSend[A]] = Encoder.instance {
      case JSend.Success(data) => Json.obj("status" -> Json.fromString(JSend.Status.success.toString), "data" -> serializer(data))
      case JSend.Fail(data) => Json.obj("status" -> Json.fromString(JSend.Status.fail.toString), "data" -> serializer(data))
      case JSend.Error(message, code, data) =>
        Json.obj(
          "status" -> Json.fromString(JSend.Status.error.toString),
          "message" -> Json.fromString(message),
          "code" -> Encoder[Option[Int]].apply(code),
          "data" -> Encoder.encodeOption(serializer)(data))
    }
  }

  /**
   * Sends each verb to the base URL and path, and parses the reply's body as JSON, whatever its
   * status.
   */
  final class JdkHttpClient extends HttpClient[Try, Json] {
    /**
     * One JDK client per instance, reused by every call.
     */
    private val client = JdkClient.newHttpClient()

    def get(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): Try[Json] =
      send("GET", path, query, None, configuration)

    def delete(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): Try[Json] =
      send("DELETE", path, query, None, configuration)

    def put(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
      configuration: Configuration): Try[Json] = send("PUT", path, query, bodyOpt, configuration)

    def post(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
      configuration: Configuration): Try[Json] = send("POST", path, query, bodyOpt, configuration)

    def patch(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
      configuration: Configuration): Try[Json] = send("PATCH", path, query, bodyOpt, configuration)

    private def send(verb: String,
                     path: String,
                     query: Set[(ParameterKey, ParameterValue)],
                     bodyOpt: Option[Json],
                     configuration: Configuration): Try[Json] = Try {
      // Each pair is URL-encoded in UTF-8 and the pairs are joined with "&", in the Set's
      // iteration order. For example, ("text", "ap ple") becomes text=ap+ple.
      val queryString = query.toList
        .map { case (key, value) => s"${URLEncoder.encode(key.value, UTF_8)}=${URLEncoder.encode(value.value, UTF_8)}" }
        .mkString("&")
      // The base URL and path are joined with no separator added, so the path must start with "/".
      // An empty query adds no "?".
      val uri = URI.create(configuration.baseUrl + path + (if (queryString.isEmpty) "" else "?" + queryString))
      // A missing body sends no content, and a present one is sent as compact JSON.
      val body = bodyOpt.fold(BodyPublishers.noBody())(json => BodyPublishers.ofString(json.noSpaces))
      // The Content-Type header is set on every request, including GET and DELETE without a body.
      val request = HttpRequest.newBuilder(uri).method(verb, body).header("Content-Type", "application/json").build()
      // The status code is not checked, so the body of any reply is returned. Exceptions thrown by
      // send, such as a refused connection, become a Failure, and a body that is not JSON fails in
      // the parse below.
      client.send(request, BodyHandlers.ofString()).body()
    }.flatMap(io.circe.parser.parse(_).toTry)
  }
}
