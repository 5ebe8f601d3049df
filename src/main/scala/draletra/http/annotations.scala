package draletra.http

import scala.annotation.StaticAnnotation

/**
  * Forces the macro generation to take this name for the parameter
  * when used in an Endpoints trait / class, the shadowed parameter won't be accessible
  *
  * @param name replacement name for this parameter
  */
class Named(name: String) extends StaticAnnotation
