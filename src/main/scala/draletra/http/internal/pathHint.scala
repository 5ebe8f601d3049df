/*
 * Annotation taking a name, which it keeps as no field.
 */
package draletra.http.internal

import scala.annotation.StaticAnnotation

class pathHint(name:String) extends StaticAnnotation
