/*
 * Turns values into transport data, and data back into values inside W.
 */
package draletra.http.client

trait Pickling[Data, Extractor[_], Serializer[_], W[_]] {
  def serialize[A](a: A)(serializer: Serializer[A]): Data

  def extract[A](data: Data)(extractor: Extractor[A]): W[A]
}
