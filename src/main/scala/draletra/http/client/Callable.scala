/*
 * Type classes that send a request and wrap its result R in the effect M, differing only in
 * whether call takes a query value, a body value, both or neither; each call needs an implicit
 * client Configuration.
 */
package draletra.http.client

import draletra.http.client.HttpClient.Configuration

/**
  * Traits for method calls. Used as type classes.
  */
private[client] trait SimpleCallable[M[_], R] extends Any {
  def call()(implicit configuration: Configuration): M[R]
}

private[client] trait QueryParamCallable[M[_], QP, R] extends Any {
  def call(query: QP)(implicit configuration: Configuration): M[R]
}

private[client] trait BodyParamCallable[M[_], BP, R] extends Any {
  def call(body: BP)(implicit configuration: Configuration): M[R]
}

private[client] trait FullCallable[M[_], QP, BP, R] extends Any {
  def call(query: QP, body: BP)(implicit configuration: Configuration): M[R]
}
