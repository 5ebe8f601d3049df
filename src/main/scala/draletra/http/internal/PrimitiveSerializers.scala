/*
 * Supplies implicit As instances that render Boolean, numeric and Enumeration values as strings
 * through toString.
 */
package draletra.http.internal

trait PrimitiveSerializers {
  /**
   * Lazy, so each instance is built once, on first use.
   */
  implicit lazy val booleanSerializer: As[Boolean, String] = {
    As((_: Boolean).toString)
  }
  implicit lazy val intSerializer: As[Int, String] = {
    As((_: Int).toString)
  }
  implicit lazy val longSerializer: As[Long, String] = {
    As((_: Long).toString)
  }
  implicit lazy val floatSerializer: As[Float, String] = {
    As((_: Float).toString)
  }
  implicit lazy val doubleSerializer: As[Double, String] = {
    As((_: Double).toString)
  }
  /**
   * A def, so one method serves every Enumeration's value type; for example, Status.fail renders
   * as "fail".
   */
  implicit def EnumSerializer[E <: Enumeration#Value]: As[E, String] = {
    As((_: E).toString)
  }
}
