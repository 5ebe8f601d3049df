/*
 * Expands an annotation on a class that mixes in a ServerDefinition of some API type, and appends
 * generated members that implement that API's declarations. impl finds the wrapped type among the
 * class's parents and seeds a root currentPath. makeRhs then walks the type's methods recursively.
 * Leaf-returning methods become lazy vals or apply methods wrapped in toCallable or toErrCallable.
 * Other methods become fresh nested classes, each taking currentPath as a constructor argument, so
 * path segments build up from root to leaf.
 */
package draletra.http.client

import draletra.http.{Leaf, Named, parentPath}

import scala.reflect.macros.whitebox.Context

/**
  * Magically creates implementations to service definitions
  */
class MaterializeApiMacro(val c: Context) {

  import c.universe._

  private lazy val wrapsType = typeOf[ServerDefinition[_]]
  private lazy val leafType = typeOf[Leaf[_]]
  /**
   * Has no right-hand side so it can serve as the constructor parameter of nested classes; impl
   * copies it with an initializer for the root field.
   */
  private lazy val curPathValDef = ValDef(Modifiers(Flag.PRIVATE), TermName("currentPath"), tq"Seq[PathPart]", EmptyTree)
  private lazy val parentPathType = typeOf[parentPath]
  private lazy val namedType = typeOf[Named]

  def impl(annottees: c.Expr[Any]*): Tree = {
    val inputs = annottees.map(_.tree)

    // The class must come first; any following annottee, such as a companion, is emitted
    // unchanged.
    val (classDef: ClassDef, compOpt) = inputs match {
      case (classDef: ClassDef) :: compOpt => classDef -> compOpt
      case _ => c.abort(c.enclosingPosition, "Invalid annottee")
    }

    //take the type used as base
    val tpe = wrappedTpeFromParents(classDef.impl.parents)

    // The root path starts empty. The implicit lookups in dynamicPath and staticPath resolve in
    // the annotated class's scope after expansion.
    val newStats =
      q"import draletra.http._" ::
        ValDef(curPathValDef.mods, curPathValDef.name, curPathValDef.tpt, q"Seq.empty[PathPart]") ::
        q"private def dynamicPath[A](a:A):DynamicPathPart[A] = implicitly[A => DynamicPathPart[A]].apply(a)" ::
        q"private val staticPath = implicitly[String => StaticPathPart]" ::
        decls(tpe).flatMap(makeRhs)

    val template = Template(classDef.impl.parents, classDef.impl.self, classDef.impl.body ++ newStats)

    val cd = ClassDef(classDef.mods, classDef.name, classDef.tparams, template)

    q"..${cd :: compOpt}"
  }

  private def isParentPath(leaf: MethodSymbol) = {
    leaf.annotations.exists(_.tree.tpe =:= parentPathType)
  }

  // The name that @Named gives a parameter, or else its own.
  private def paramName(param: TermSymbol): TermName =
    param.annotations.collectFirst {
      case named if named.tree.tpe =:= namedType =>
        // Expects exactly one string-literal argument on @Named; any other shape fails this match
        // and stops expansion.
        val List(Literal(Constant(name: String))) = named.tree.children.tail
        TermName(name)
    }.getOrElse(param.name.toTermName)

  private lazy val eitherTpe = typeOf[Either[_, _]]

  private def makeRhs(method: MethodSymbol): List[c.universe.Tree] = {

    //in case this is not a leaf, get the children
    lazy val children = decls(method.returnType).flatMap(makeRhs)

    //case it IS a leaf
    if (method.returnType <:< leafType) {

      // A @parentPath leaf adds no segment. A parameterless leaf appends its own name, so users
      // under an empty path gives Seq(staticPath("users")). A one-parameter leaf appends its
      // argument as a dynamic part.
      val (thisPath, paramOpt) =
        if (isParentPath(method)) {
          Ident(curPathValDef.name) -> None
        } else if (method.paramLists.isEmpty) {
          q"${Ident(curPathValDef.name)}.:+(staticPath(${method.name.decodedName.toString}))" -> None
        } else {
          val param = method.paramLists match {
            case List(List(p)) => p.asTerm
            case other => sys.error(s"unexpected $other")
          }
          q"${Ident(curPathValDef.name)}.:+(dynamicPath(${Ident(paramName(param))}))" -> Some(param)
        }

      // Anonymous subclass of the leaf type that carries the path computed above.
      val lifted = q"new ${method.returnType} { override lazy val path = $thisPath }"

      lazy val failureExtractors = {
        // Takes the first type argument of the leaf's last type argument, which for an Either
        // result is the error side.
        val raw = method.returnType.typeArgs.last.typeArgs.head
        val errorTpe = c.typecheck(q"{ val tmp: $raw = null; tmp }").tpe

        val anyErrorTpe = appliedType(errorTpe.typeConstructor, WildcardType)

        // Error cases are classes in the error type's companion that conform to it. Each one's
        // status is its matching parent's first type-argument name parsed with toInt, which throws
        // if that name isn't numeric.
        val extractorMaps = anyErrorTpe.erasure.companion.members.collect { case cls: ClassSymbol =>
            cls.toType
        }
          .collect { case t if t <:< anyErrorTpe =>
            val status = t.typeSymbol.info match {
              case info: ClassInfoType =>
                info.parents.collectFirst{
                  case p if p <:< anyErrorTpe =>
                    p.typeArgs.head.typeSymbol.name.decodedName.toString.toInt
                }
              case other => sys.error(s"unexpected $other")
            }

            status match {
              case Some(s) =>
                // Each decoder is widened to the error constructor applied to Nothing, so all
                // entries share one value type.
                q"Map($s -> cats.Applicative[Decoder].map(implicitly[Decoder[$t]])(identity[${appliedType(errorTpe.typeConstructor, typeOf[Nothing])}]))"
            }
          }
          .toList

        // With ++, a later entry replaces an earlier one for the same status. If no case classes
        // match, reduce throws during expansion.
        extractorMaps.reduce((t1, t2) => q"$t1 ++ $t2")
      }

      // Only results that conform to Either get the status-keyed error decoders.
      val rhs = if (method.returnType.typeArgs.last <:< eitherTpe) {
        q"toErrCallable($lifted, $failureExtractors)"
      } else {
        q"toCallable($lifted)"
      }

      val ret = paramOpt match {
        case None =>
          q"lazy val ${method.name.toTermName} = $rhs"
        case Some(p) =>
          // The parameter keeps the name given by @Named, so it matches the identifier used in the
          // path expression.
          q"def apply(${paramName(p)} : ${p.typeSignature}) = $rhs"
      }

      List(ret)
    }
    else {

      //it is not, so it will be an object or class that we have to bypass with our curPath
      method.paramLists match {
        case Nil =>

          // A fresh name keeps the generated classes of sibling members from clashing.
          val className = c.freshName(method.name.toTypeName)

          val classDef =
            q"""
                class $className (..${List(curPathValDef)}) {
                  ..$children
                }
               """
          val newPath = q"${Ident(curPathValDef.name)}.:+(staticPath(${method.name.decodedName.toString}))"

          val valDef = q"lazy val ${method.name.encodedName.toTermName} = new ${Ident(className)}($newPath)"

          List(valDef, classDef)
        // Parameter lists of any other shape fail this match.
        case List(List(param0)) =>
          val param: TermSymbol = param0.asTerm

          val className = c.freshName(param.name.toTypeName)

          val classDef = {
            q"""
               class $className(..${List(curPathValDef)}) {
                  ..$children
               }
             """
          }

          val defDef = {

            //add lhs of this path
            val newPath = q"${Ident(curPathValDef.name)}.:+(dynamicPath(${Ident(paramName(param))}))"

            val rhs = q"new ${Ident(className)}($newPath)"

            q""" def apply(${paramName(param)} : ${param.typeSignature}) = $rhs """
          }

          List(defDef, classDef)
      }
    }
  }

  private def decls(tpe: Type): List[MethodSymbol] = {
    // Typechecking a null-typed block turns the type into one whose declarations can be listed.
    val realTpe = c.typecheck(q"{ val t: $tpe = null; t }").tpe

    realTpe.decls.collect {
      //skip implementation artifacts and constructors
      case method: MethodSymbol if !method.isImplementationArtifact && !method.isConstructor => method
    }.toList
  }

  /*
      Get the type argument of the first parent that is a ServerDefinition
   */
  private def wrappedTpeFromParents(parents: Seq[c.Tree]): Type = {
    parents.find { parent =>
      // A parent whose typecheck throws counts as not being a ServerDefinition.
      scala.util.Try {
        c.typecheck(q"{ val t: $parent = null; t }").tpe <:< wrapsType
      }.getOrElse(false)
    }.collect {
      // Only a parent applied to exactly one type argument yields the wrapped type; anything else
      // falls through to abort.
      case AppliedTypeTree(_, List(t)) =>
        //get the type from the tree
        c.typecheck(q"{ val t: $t = null; t }").tpe
    }.getOrElse {
      //In case no parent is an applied ServerDefinition type (F[_])
      c.abort(c.enclosingPosition, s"you have to mixin the ${typeOf[ServerDefinition[_]].typeSymbol.name.decodedName} trait")
    }
  }
}
