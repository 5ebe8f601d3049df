/*
 * Derives a serializer for JSend[A] from any serializer for A.
 */
package draletra.http.server

import draletra.http.jsend.JSend

trait JSendEnvelope[Serializer[_]] extends Any {
  implicit def packJSend[A](implicit serializer: Serializer[A]): Serializer[JSend[A]]
}
