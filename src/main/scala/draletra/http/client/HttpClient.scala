package draletra.http.client

import draletra.http.client.HttpClient.Configuration
import draletra.http.client.Query.{ParameterKey, ParameterValue}

/**
 * The caller's transport: sends a verb to the path under the configured base URL, with the query
 * pairs and, for PUT, POST and PATCH, the body.
 */
trait HttpClient[W[_], Data] {
  def get(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): W[Data]

  def delete(path: String, query: Set[(ParameterKey, ParameterValue)])(configuration: Configuration): W[Data]

  def put(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Data])(
    configuration: Configuration): W[Data]

  def post(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Data])(
    configuration: Configuration): W[Data]

  def patch(path: String, query: Set[(ParameterKey, ParameterValue)], bodyOpt: Option[Data])(
    configuration: Configuration): W[Data]
}

object HttpClient {
  final case class Configuration(baseUrl: String)
}
