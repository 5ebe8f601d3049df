package draletra.http.internal

trait WrappedType[A] extends Any {
  def value: A

  // Equal to another wrapper holding an equal value, or to the raw value itself
  override def equals(obj: scala.Any): Boolean = {
    // Option turns a null argument into false instead of a NullPointerException.
    Option(obj).collect {
      case WrappedType(wrapped) => wrapped.equals(value)
      case other => other.equals(value)
    }.getOrElse(false)
  }

  override def hashCode(): Int = value.hashCode()
}

object WrappedType {
  def unapply[A](arg: WrappedType[A]): Option[A] = Option(arg.value)

  import scala.language.implicitConversions

  /**
   * Lets a wrapper stand wherever its inner type is expected.
   */
  implicit def unwrap[A](a: WrappedType[A]): A = a.value
}
