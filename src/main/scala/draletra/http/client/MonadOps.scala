package draletra.http.client

/**
 * The operations the clients need from the caller's effect M.
 */
trait MonadOps[M[_]] {
  def pure[A](a: A): M[A]

  def error[A](throwable: Throwable): M[A]

  def flatMap[A, B](m: M[A])(f: A => M[B]): M[B]

  def recover[A](m: M[A])(f: Throwable => M[A]): M[A]

  def filter[A](m: M[A])(f: A => Boolean): M[A]
}
