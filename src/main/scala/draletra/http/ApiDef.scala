/*
 * Declares an abstract HTTP API vocabulary: each ApiDef type member is bounded by the same-named
 * companion marker trait, for implementations to bind concretely. Failures must be Throwables.
 */
package draletra.http

trait ApiDef extends Any {
  /**
   * Only the second type parameter has no bound.
   */
  type Endpoint[_ <: Verb, _, _ <: Query, _ <: Body, _ <: Response, _ <: Failure] <: ApiDef.Endpoint
  type Query <: ApiDef.Query
  type Body <: ApiDef.Body
  type Response <: ApiDef.Response
  type Verb <: ApiDef.Verb
  type StaticPathPart <: ApiDef.PathPart.Static
  type DynamicPathPart[_] <: ApiDef.PathPart.Dynamic
  type Failure <: ApiDef.Failure
  type HttpStatus <: ApiDef.HttpStatus

}

object ApiDef {
  trait Endpoint extends Any
  trait Query extends Any
  trait Body extends Any
  trait Response extends Any
  trait Verb extends Any
  trait Failure extends Throwable
  trait HttpStatus extends Any

  /**
   * Sealed, so Static and Dynamic are its only direct subtypes.
   */
  sealed trait PathPart extends Any
  object PathPart {
    trait Dynamic extends Any with PathPart
    trait Static extends Any with PathPart
  }

}
