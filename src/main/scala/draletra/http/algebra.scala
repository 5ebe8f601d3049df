/*
 * Encodes endpoints as types: each method trait is a Leaf fixing the return type with a path of
 * parts, and only POST, PUT and PATCH take a body type.
 */
package draletra.http

import scala.annotation.StaticAnnotation

/**
  * Types for algebra
  */
trait GET[QueryParam, Ret] extends Leaf[Ret]

trait DELETE[QueryParam, Ret] extends Leaf[Ret]

trait POST[QueryParam, BodyParam, Ret] extends Leaf[Ret]

trait PUT[QueryParam, BodyParam, Ret] extends Leaf[Ret]

trait PATCH[QueryParam, BodyParam, Ret] extends Leaf[Ret]

/**
 * Sealed, so only this file's five method traits can be leaves.
 */
sealed trait Leaf[Ret] {
  def path: Seq[PathPart]
}

/**
  * Path
  */
trait PathPart
trait StaticPathPart extends PathPart
trait DynamicPathPart[A] extends PathPart

class parentPath extends StaticAnnotation

/**
  * no body for this request
  */
sealed trait NoBody

/**
  * no query
  */
sealed trait NoQueryParam
