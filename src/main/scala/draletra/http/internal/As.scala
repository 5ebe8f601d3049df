package draletra.http.internal

/**
 * A conversion from A to B, found implicitly; `self` in the companion is the identity.
 */
final case class As[A, B](convert: A => B) {
  def apply(a: A): B = convert(a)

  def map[C](f: B => C): As[A, C] = As(convert andThen f)
}

object As {
  implicit def self[A]: As[A, A] = As(identity[A])
}
