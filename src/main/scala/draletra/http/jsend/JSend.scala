/*
 * Models JSend response envelopes as success, fail or error, with a matching status enumeration.
 */
package draletra.http.jsend

sealed abstract class JSend[A]

object JSend {
  final case class Success[A](data: A) extends JSend[A]
  final case class Fail[A](data: A) extends JSend[A]
  /**
   * Only errors carry a message; the code and data default to None.
   */
  final case class Error[A](message: String, code: Option[Int] = None, data: Option[A] = None) extends JSend[A]

  object Status extends Enumeration {
    val success, fail, error = Value
  }
  type Status = Status.Value
}
