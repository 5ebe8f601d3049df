/*
 * Describes one call: path segments joined as "/items/9" (an empty path gives "/"), and the verb
 * chosen by the leaf's type.
 */
package draletra.http.client

import draletra.http._
import draletra.http.client.Query.{ParameterKey, ParameterValue}

final case class Request[D](leaf: Leaf[_], bodyOpt: Option[D], query: Set[(ParameterKey, ParameterValue)]) {
  def path: String = leaf.path.mkString("/", "/", "")

  def method: String = leaf match {
    case _: GET[_, _] => "GET"
    case _: DELETE[_, _] => "DELETE"
    case _: POST[_, _, _] => "POST"
    case _: PUT[_, _, _] => "PUT"
    case _: PATCH[_, _, _] => "PATCH"
  }
}
