/*
 * An annotation whose annottees are rewritten at compile time by MaterializeApiMacro.impl.
 */
package draletra.http.client

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros

class materializeApi extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro MaterializeApiMacro.impl }
