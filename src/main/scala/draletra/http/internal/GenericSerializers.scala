/*
 * Compile-time macros derive As converters: a value class becomes a String through the converter
 * for the type it wraps, and a type whose companion has an apply becomes a map from each apply
 * parameter name to a set of strings. The trait exposes both as implicit macros, and each expands
 * through the matching method in the object. Every expansion needs an As to String in implicit
 * scope for each field or wrapped type, or compilation fails.
 */
package draletra.http.internal

import scala.language.experimental.macros
import scala.reflect.macros.blackbox

trait GenericSerializers {

  implicit def anyValSerializer[A <: AnyVal]: As[A, String] = macro GenericSerializers.anyValSerializer[A]

  implicit def anyRefserializer[A <: AnyRef]: As[A, Map[String, Set[String]]] =
    macro GenericSerializers.anyRefSerializer[A]
}

object GenericSerializers {

  def anyRefSerializer[A](c: blackbox.Context)(implicit tag: c.WeakTypeTag[A]): c.Expr[As[A, Map[String, Set[String]]]] = {
    import c.universe._

    val T = tag.tpe
    // A fresh name keeps the generated helper object from clashing with names at the call site.
    val asSet = TermName(c.freshName())

    // Builds a map from each field name of the companion's apply to the field's values as strings
    def asMap(obj: TermName)(applyMethod: MethodSymbolApi) = {
      val qs = applyMethod.paramLists.head.map { symbol =>
        // For Q(a: Int, b: Option[String]) this yields "a" -> helper(from.a); the helper's
        // overloads make a single value one element, None empty, and a List a Set.
        q"""${symbol.name.decodedName.toString} -> $asSet($obj.${symbol.name.toTermName})"""
      }
      q"""Map(..$qs)"""
    }

    T.companion.decl(TermName("apply")) match {
      // Only an apply with one parameter list qualifies; anything else aborts compilation.
      case m: MethodSymbol if m.paramLists.length == 1 =>
        c.Expr[As[A, Map[String, Set[String]]]] {
          q"""
            import draletra.http.internal.As

            object $asSet {
              def apply[A](a: A)(implicit asString: As[A, String]): Set[String] = apply(Set(a))
              def apply[A](a: Option[A])(implicit asString: As[A, String]): Set[String] = apply(a.toSet)
              def apply[A](a: Set[A])(implicit asString: As[A, String]): Set[String] = a.map(asString.apply)
              def apply[A](a: List[A])(implicit asString: As[A, String]): Set[String] = a.to[Set].map(asString.apply)
            }

            As((from: $T) => ${asMap(TermName("from"))(m)})
          """
        }
      case _ =>
        throw c.abort(c.enclosingPosition, "invalid queryStringObject")
    }
  }

  def anyValSerializer[A <: AnyVal](c: blackbox.Context)(implicit tag: c.WeakTypeTag[A]): c.Expr[As[A, String]] = {
    import c.universe._

    val T = tag.tpe

    // String is mapped to itself through As.self.
    Option(T =:= c.typeOf[String]).collect {
      case true =>
        c.Expr[As[A, String]](q"""draletra.http.internal.As.self""")
    }.orElse {
      T.decls.collectFirst {
        // For Id(v: Long) the first one-argument constructor yields from => underlying(from.v).
        case m: MethodSymbol if m.isConstructor && m.paramLists.length == 1 && m.paramLists.head.length == 1 =>
          val param = m.paramLists.head.head.asTerm

          val BaseT = param.typeSignature

          c.Expr[As[A, String]](q"""
            import draletra.http.internal.As
            val underlying = implicitly[As[$BaseT, String]]
            As((from: $T) => underlying.apply(from.${param.name}))
          """)
      }
    }.getOrElse(c.abort(c.enclosingPosition, "no constructor found"))
  }

}
