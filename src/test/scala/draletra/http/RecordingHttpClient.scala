/*
 * A test transport that records each call as a RecordedCall and answers every call with the same
 * reply. It never uses the network or the configuration. Tests compare the recorded calls
 * afterwards.
 */
package draletra.http

import draletra.http.client.HttpClient
import draletra.http.client.HttpClient.Configuration
import draletra.http.client.Query.{ParameterKey, ParameterValue}
import io.circe.Json

import scala.collection.mutable
import scala.util.{Success, Try}

/**
 * The query is kept as plain strings so that tests can write Set("text" -> "a").
 */
final case class RecordedCall(verb: String, path: String, query: Set[(String, String)], bodyOpt: Option[Json])

/**
 * A test's own HttpClient: records each call and answers it with the reply it was given.
 */
final class RecordingHttpClient(reply: Json) extends HttpClient[Try, Json] {
  /**
   * Holds the calls in the order they were made.
   */
  val calls: mutable.Buffer[RecordedCall] = mutable.Buffer.empty

  def get(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): Try[Json] =
    record("GET", path, query, None)

  def delete(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): Try[Json] =
    record("DELETE", path, query, None)

  def put(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
    configuration: Configuration): Try[Json] = record("PUT", path, query, bodyOpt)

  def post(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
    configuration: Configuration): Try[Json] = record("POST", path, query, bodyOpt)

  def patch(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json])(
    configuration: Configuration): Try[Json] = record("PATCH", path, query, bodyOpt)

  private def record(verb: String, path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Json]) = {
    // Unwraps keys and values to their strings, so identical pairs collapse into one set element.
    calls += RecordedCall(verb, path, query.map { case (key, value) => key.value -> value.value }, bodyOpt)
    // Always a Success, so transport failures cannot arise from this client.
    Success(reply)
  }
}
