/*
 * Represents a request query as a set of key/value string pairs, and turns any serializer into a
 * map of keys to value sets into a serializer into Query.
 */
package draletra.http.client

import draletra.http.client.Query.{ParameterKey, ParameterValue}
import draletra.http.internal.As

final case class Query(value: Set[(ParameterKey, ParameterValue)]) extends AnyVal

object Query {

  final case class ParameterKey(value: String) extends AnyVal

  final case class ParameterValue(value: String) extends AnyVal

  lazy val empty: Query = Query(Set.empty[(ParameterKey, ParameterValue)])
}

trait QueryApi {
  // Flattens every key's values into separate key/value parameter pairs
  implicit def asQuery[A <: AnyRef](implicit serializer: As[A, Map[String, Set[String]]]): As[A, Query] = {
    serializer.map { parameters =>
      Query(
        parameters.toSet[(String, Set[String])]
          .flatMap {
            // A key with an empty value set adds no pair, and identical pairs collapse in the Set;
            // e.g. "a" -> {"1","2"} gives (a,1) and (a,2).
            case (key, values) => values.map(value => ParameterKey(key) -> ParameterValue(value))
          })
    }
  }
}
