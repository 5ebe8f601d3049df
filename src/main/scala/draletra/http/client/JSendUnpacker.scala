package draletra.http.client

import draletra.http.jsend.JSend

/**
 * The client's twin of the server's JSendEnvelope.
 */
trait JSendEnvelope[Extractor[_]] extends Any {
  /**
   * Lifts any implicit extractor for A to one for JSend[A].
   */
  implicit def unpackJSend[A](implicit extractor: Extractor[A]): Extractor[JSend[A]]
}
