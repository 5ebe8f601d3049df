/*
 * Gives any M[A] with a MonadOps[M] the flatMap, recover, filter and map methods inside the client
 * package, so for-comprehensions work over M.
 */
package draletra.http

package object client {

  implicit private[client] class sugar[M[_], A](a: M[A])(implicit ops: MonadOps[M]) {
    def flatMap[B](f: A => M[B]): M[B] = ops.flatMap(a)(f)

    def recover(f: Throwable => M[A]): M[A] = ops.recover(a)(f)

    def filter(f: (A) => Boolean): M[A] = ops.filter(a)(f)

    /**
     * Built from flatMap and ops.pure.
     */
    def map[B](f: A => B): M[B] = a.flatMap(a => ops.pure(f(a)))
  }
}
