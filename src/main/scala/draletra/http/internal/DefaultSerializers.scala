/*
 * Bundles the primitive and generic serializers with the query API into one mixin, and adds
 * implicit lifts of values into path segments.
 */
package draletra.http.internal

import draletra.http.client.QueryApi
import draletra.http.{DynamicPathPart, StaticPathPart}

trait DefaultSerializers extends PrimitiveSerializers with GenericSerializers with QueryApi {
  implicit class StaticPathPt(name: String) extends StaticPathPart {
    override def toString: String = name
  }

  /**
   * Any value becomes a dynamic segment rendered by its own toString.
   */
  implicit class DynamicPathPt[A](value: A) extends DynamicPathPart[A] {
    override def toString: String = value.toString
  }
}
