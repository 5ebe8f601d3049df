/*
 * Turns typed endpoint definitions (leaves) into callables that send HTTP requests through an
 * HttpClient and decode replies wrapped in a JSend envelope. The HttpOps trait declares one
 * abstract request method. Its toErrCallable and toCallable overloads wrap a leaf in a callable
 * whose call passes the query, the body with its serializer, and the failure extractors on to
 * request. JsendWrapped is the implementation that talks to the client: it serializes the body,
 * picks the HTTP verb from the leaf, unpacks the envelope and sorts each outcome into a
 * ClientException or a decoded value. KeepExpectedFailures and JsendFlatError each delegate to a
 * private JsendWrapped and reshape its Either.
 */
package draletra.http.client

import draletra.http._
import draletra.http.internal.As
import draletra.http.jsend.JSend
import org.slf4j.LoggerFactory

/** Describes operations over an [[HttpClient]].
  *
  */
trait HttpOps[W[_], Data, Extractor[_], Serializer[_], FailureM[_ <: ApiDef.Failure, _]] extends Any {
  protected type Decoder[A] = Extractor[A]

  /**
   * Every callable built below ends up here. The defaults let callers leave out params, body and
   * failure extractors, and the overrides inherit them. FailureM fixes the shape of the result, so
   * each implementation chooses whether failures come back as values or are raised in W.
   */
  def request[P, B, R, M <: Leaf[_], F <: ApiDef.Failure](method: M,
                                                           paramsOpt: Option[(P, As[P, Query])] = None,
                                                           bodyOpt: Option[(B, Serializer[B])] = None,
                                                           failureExtractors: Map[Int, Extractor[F]] = Map.empty[Int, Extractor[F]],
                                                           configuration: HttpClient.Configuration)(
    implicit extractor: Extractor[R]): W[FailureM[F, R]]

  /**
   * Builds a callable for a query-only leaf whose declared result is Either[F, R]. fMap maps JSend
   * error codes to extractors for F. The type lambda fixes F, so the callable sees a one-hole
   * effect C[A] = W[FailureM[F, A]].
   */
  protected def toErrCallable[L[_, _] <: Leaf[_], QP, R, F <: ApiDef.Failure](leaf: L[QP, Either[F, R]],
                                                                              fMap: Map[Int, Extractor[F]])(
    implicit asQueryParameters: As[QP, Query],
    extractor: Extractor[R]): QueryParamCallable[({ type C[A] = W[FailureM[F, A]] })#C, QP, R] =
    new QueryParamCallable[({ type C[A] = W[FailureM[F, A]] })#C, QP, R] {
      override def call(query: QP)(implicit configuration: HttpClient.Configuration): W[FailureM[F, R]] =
        request(leaf, Some(query -> asQueryParameters), failureExtractors = fMap, configuration = configuration)
    }

  /**
   * Overload for leaves with neither query nor body, chosen by NoQueryParam in the leaf type. Only
   * the failure extractors and the configuration reach request.
   */
  protected def toErrCallable[L[_, _] <: Leaf[_], R, F <: ApiDef.Failure](leaf: L[NoQueryParam, Either[F, R]],
                                                                          fMap: Map[Int, Extractor[F]])(
    implicit extractor: Extractor[R]): SimpleCallable[({ type C[A] = W[FailureM[F, A]] })#C, R] = new SimpleCallable[({
    type C[A] = W[FailureM[F, A]]
  })#C, R] {
    override def call()(implicit configuration: HttpClient.Configuration): W[FailureM[F, R]] =
      request(leaf, failureExtractors = fMap, configuration = configuration)
  }

  /**
   * Both query and body are present here. The five arguments go to request by position, so their
   * order must match request's parameter list.
   */
  protected def toErrCallable[L[_, _, _] <: Leaf[_], QP, BP, R, F <: ApiDef.Failure](leaf: L[QP, BP, Either[F, R]],
                                                                                     fMap: Map[Int, Extractor[F]])(
    implicit asQueryParameters: As[QP, Query],
    extractor: Extractor[R],
    serializer: Serializer[BP]): FullCallable[({ type C[A] = W[FailureM[F, A]] })#C, QP, BP, R] =
    new FullCallable[({ type C[A] = W[FailureM[F, A]] })#C, QP, BP, R] {
      override def call(query: QP, body: BP)(implicit configuration: HttpClient.Configuration): W[FailureM[F, R]] =
        request(leaf, Some(query -> asQueryParameters), Some(body -> serializer), fMap, configuration)
    }

  /**
   * The named arguments skip paramsOpt, so it stays None and JsendWrapped sends an empty query.
   */
  protected def toErrCallable[L[_, _, _] <: Leaf[_], BP, R, F <: ApiDef.Failure](leaf: L[NoQueryParam, BP, Either[F, R]],
                                                                                 fMap: Map[Int, Extractor[F]])(
    implicit extractor: Extractor[R],
    serializer: Serializer[BP]): BodyParamCallable[({ type C[A] = W[FailureM[F, A]] })#C, BP, R] =
    new BodyParamCallable[({ type C[A] = W[FailureM[F, A]] })#C, BP, R] {
      override def call(body: BP)(implicit configuration: HttpClient.Configuration): W[FailureM[F, R]] =
        request(leaf, bodyOpt = Some(body -> serializer), failureExtractors = fMap, configuration = configuration)
    }

  // alternative constructors for no error defined callables
  protected def toCallable[L[_, _] <: Leaf[_], QP, R](
    leaf: L[QP, R]
  )(implicit asQueryParameters: As[QP, Query],
    extractor: Extractor[R]): QueryParamCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, QP, R] =
    // No failure extractors are passed, so request uses the empty default map. A JSend error is
    // then never decoded as an ExpectedFailure, and F is fixed to EmptyDefinedFailure.
    new QueryParamCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, QP, R] {
      override def call(query: QP)(implicit configuration: HttpClient.Configuration): W[FailureM[EmptyDefinedFailure, R]] =
        request(leaf, Some(query -> asQueryParameters), configuration = configuration)
    }

  /**
   * The leaf's result is R itself rather than an Either, so only the configuration is forwarded.
   */
  protected def toCallable[L[_, _] <: Leaf[_], R](leaf: L[NoQueryParam, R])(
    implicit extractor: Extractor[R]): SimpleCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, R] =
    new SimpleCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, R] {
      override def call()(implicit configuration: HttpClient.Configuration): W[FailureM[EmptyDefinedFailure, R]] =
        request(leaf, configuration = configuration)
    }

  /**
   * The body is paired with the implicit serializer, so JsendWrapped can turn it into request
   * data.
   */
  protected def toCallable[L[_, _, _] <: Leaf[_], QP, BP, R](leaf: L[QP, BP, R])(
    implicit asQueryParameters: As[QP, Query],
    extractor: Extractor[R],
    serializer: Serializer[BP]): FullCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, QP, BP, R] =
    new FullCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, QP, BP, R] {

      override def call(query: QP, body: BP)(implicit configuration: HttpClient.Configuration): W[FailureM[EmptyDefinedFailure, R]] =
        request(leaf, Some(query -> asQueryParameters), Some(body -> serializer), configuration = configuration)
    }

  protected def toCallable[L[_, _, _] <: Leaf[_], BP, R](leaf: L[NoQueryParam, BP, R])(
    implicit extractor: Extractor[R],
    serializer: Serializer[BP]): BodyParamCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, BP, R] =
    new BodyParamCallable[({ type C[A] = W[FailureM[EmptyDefinedFailure, A]] })#C, BP, R] {
      override def call(body: BP)(implicit configuration: HttpClient.Configuration): W[FailureM[EmptyDefinedFailure, R]] =
        request(leaf, bodyOpt = Some(body -> serializer), configuration = configuration)
    }
}

/**
 * Failure type for leaves that declare none. It appears as the F argument in every toCallable
 * result type.
 */
sealed trait EmptyDefinedFailure extends Throwable with ApiDef.Failure

/** Companion object to [[HttpOps]]
  */
object HttpOps {

  /** A [[HttpOps]] where the client throws on client/communication failure,
    * but allows you to handle [[ApiDef.Failure]] s.
    *
    * @note This is meant to be used when you want to handle both communication failure and [[ApiDef.Failure]]
    */
  abstract class KeepExpectedFailures[W[_], Data, Ext[_], Ser[_]](ws: HttpClient[W, Data],
                                                                  logger: org.slf4j.Logger =
                                                                    LoggerFactory.getLogger("draletra.http.client"))(
    implicit W: MonadOps[W],
    jsendEnvelope: JSendEnvelope[Ext],
    pickling: Pickling[Data, Ext, Ser, W],
    baseExt: Ext[Data])
      extends HttpOps[W, Data, Ext, Ser, KeepExpectedFailures.Result] {
    import W.{pure => wrap, error => wrapError}

    /**
     * The abstract JsendWrapped is instantiated as a private object that shares this instance's
     * client, logger and implicits. All request handling happens there.
     */
    private object UnderlyingOps extends JsendWrapped[W, Data, Ext, Ser](ws, logger)

    override def request[P, B, R, M <: Leaf[_], F <: ApiDef.Failure](method: M,
                                                                     paramsOpt: Option[(P, As[P, Query])],
                                                                     bodyOpt: Option[(B, Ser[B])],
                                                                     failureExtractors: Map[Int, Ext[F]],
                                                                     configuration: HttpClient.Configuration)(
      implicit extractor: Ext[R]): W[KeepExpectedFailures.Result[F, R]] = {

      // Case order matters. ExpectedFailure must match before the catch-all Left, or declared
      // failures would be raised instead of returned. A decoded value or a declared failure
      // becomes a Result inside W. Any other ClientException, such as CommunicationError or
      // ServerError, is raised through W's error via asThrowable.
      UnderlyingOps.request[P, B, R, M, F](method, paramsOpt, bodyOpt, failureExtractors, configuration).flatMap {
        case Left(ClientException.ExpectedFailure(err, _)) => wrap(new KeepExpectedFailures.Result(Left(err)))
        case Right(v) => wrap(new KeepExpectedFailures.Result(Right(v)))
        case Left(otherClientError) => wrapError(otherClientError.asThrowable)
      }
    }
  }

  object KeepExpectedFailures {
    /**
     * The Either sits in a private field, so callers read it only through the implicit value
     * extensions in the companion.
     */
    final class Result[F <: ApiDef.Failure, R](private val raw: Either[F, R])

    object Result {
      implicit class Unwrap[F <: ApiDef.Failure, R](val underlying: Result[F, R]) extends AnyVal {
        def value: Either[F, R] = underlying.raw
      }

      /**
       * For results typed with EmptyDefinedFailure, value yields R directly. Such results come
       * from toCallable, which sends no failure extractors, so ExpectedFailure is never produced
       * on that path. KeepExpectedFailures then returns only Right, which right.get unwraps.
       */
      implicit class UnwrapNoError[R](val underlying: Result[EmptyDefinedFailure, R]) extends AnyVal {
        def value: R = underlying.raw.right.get
      }
    }
  }

  /** A [[HttpOps]] where the client throws on client/communication failure or [[ApiDef.Failure]]
    *
    * @note This is meant to be used when you don't care to distinguish between error types
    *       or ignore them.
    */
  abstract class JsendFlatError[W[_], Data, Ext[_], Ser[_]](ws: HttpClient[W, Data],
                                                            logger: org.slf4j.Logger =
                                                              LoggerFactory.getLogger("draletra.http.client"))(
    implicit W: MonadOps[W],
    jsendEnvelope: JSendEnvelope[Ext],
    pickling: Pickling[Data, Ext, Ser, W],
    baseExt: Ext[Data])
      extends HttpOps[W, Data, Ext, Ser, ({ type L[_ <: ApiDef.Failure, Ra] = Ra })#L] {

    /**
     * The type lambda discards the failure type, so request returns a plain W[R].
     */
    private object UnderlyingOps extends JsendWrapped[W, Data, Ext, Ser](ws, logger)

    override def request[P, B, R, M <: Leaf[_], F <: ApiDef.Failure](method: M,
                                                                     paramsOpt: Option[(P, As[P, Query])],
                                                                     bodyOpt: Option[(B, Ser[B])],
                                                                     failureExtractors: Map[Int, Ext[F]],
                                                                     configuration: HttpClient.Configuration)(
      implicit extractor: Ext[R]): W[R] = {
      import W.{error => wrapError, pure => wrap}
      // Every Left, including a declared ExpectedFailure, is raised as an error in W, so callers
      // receive only decoded values.
      UnderlyingOps.request[P, B, R, M, F](method, paramsOpt, bodyOpt, failureExtractors, configuration).flatMap(
        _.fold(err => wrapError(err.asThrowable), a => wrap(a)))
    }
  }

  /** A [[HttpOps]] that reports every failure as a [[ClientException]] inside the result.
    */
  abstract class JsendWrapped[W[_], Data, Ext[_], Ser[_]](ws: HttpClient[W, Data],
                                                           logger: org.slf4j.Logger =
                                                             LoggerFactory.getLogger("draletra.http.client"))(
    implicit W: MonadOps[W],
    jsendEnvelope: JSendEnvelope[Ext],
    pickling: Pickling[Data, Ext, Ser, W],
    baseExt: Ext[Data])
      extends HttpOps[W, Data, Ext, Ser, ({ type L[Fa <: ApiDef.Failure, Ra] = Either[ClientException[Data, Fa], Ra] })#L] {

    import ClientException._
    import JSend._
    import W.pure

    /**
     * Maps the failure of each stage to its own ClientException case, together with the Request.
     * This lets callers tell transport, envelope, data and server failures apart.
     */
    override def request[P, B, R, M <: Leaf[_], F <: ApiDef.Failure](method: M,
                                                                     paramsOpt: Option[(P, As[P, Query])],
                                                                     bodyOpt: Option[(B, Ser[B])],
                                                                     failureExtractors: Map[Int, Ext[F]],
                                                                     configuration: HttpClient.Configuration)(
      implicit extractor: Ext[R]): W[Either[ClientException[Data, F], R]] = {

      // The body is serialized up front with its paired Serializer. When params are absent,
      // Query.empty is used, so the query value is always present, though possibly empty.
      val req = Request(
        method,
        bodyOpt.map { case (body, s) => pickling.serialize(body)(s) },
        paramsOpt.map { case (params, as) => as(params) }.getOrElse(Query.empty).value)

      // The verb is chosen from the leaf's runtime class. GET and DELETE send no body even if
      // bodyOpt was set, while PUT, POST and PATCH pass the serialized body option.
      val resp: W[Data] = method match {
        case _: GET[_, _] => ws.get(req.path, req.query)(configuration)
        case _: PUT[_, _, _] => ws.put(req.path, req.query, req.bodyOpt)(configuration)
        case _: POST[_, _, _] => ws.post(req.path, req.query, req.bodyOpt)(configuration)
        case _: PATCH[_, _, _] => ws.patch(req.path, req.query, req.bodyOpt)(configuration)
        case _: DELETE[_, _] => ws.delete(req.path, req.query)(configuration)
      }

      // Prefix for both warning logs: "[core] " followed by the request's method and path.
      val location = s"[core] ${req.method} ${req.path}"

      resp.flatMap[Either[ClientException[Data, F], R]] { rawResponse =>
        // The raw response is first decoded into a JSend envelope using baseExt, so the payload is
        // still untyped Data. Typed extraction happens separately in each case.
        pickling.extract(rawResponse)(jsendEnvelope.unpackJSend(baseExt)).flatMap[Either[ClientException[Data, F], R]] {
          case Success(data) =>
            // A Success payload that the caller's extractor rejects becomes InvalidData, which
            // keeps the payload and the cause.
            pickling.extract(data)(extractor).map[Either[ClientException[Data, F], R]](x => Right(x)).recover { e =>
              pure(Left(InvalidData[Data, F](data, e, req)))
            }

          // For a JSend fail, the data is kept as it is, without decoding, in InputDataError.
          case Fail(data) =>
            pure(Left(InputDataError[Data, F](data, req)))

          // Decoded as a declared failure only when code and data are both present and the code
          // has an extractor. For example, code 404 with a 404 entry yields ExpectedFailure. Code
          // 500 with no entry, or a missing code or data, falls through to ServerError.
          case Error(_, Some(code), Some(data)) if failureExtractors.contains(code) =>
            val failure = pickling.extract(data)(failureExtractors(code))
            failure.map[Either[ClientException[Data, F], R]](f => Left(ExpectedFailure[Data, F](f, req))).recover { e =>
              pure(Left(InvalidData[Data, F](data, e, req)))
            }

          case Error(message, code, data) => pure(Left(ServerError[Data, F](message, code, data, req)))
        }.recover { e =>
          // Reached when the envelope cannot be unpacked. InvalidEnvelope keeps the raw response
          // for inspection.
          logger.warn(s"$location received invalid jsend")
          pure(Left(InvalidEnvelope[Data, F](rawResponse, e, req)))
        }
      }.recover { e =>
        // Covers a failed request effect, which becomes CommunicationError after a warning is
        // logged.
        logger.warn(s"$location request error")
        pure(Left(CommunicationError[Data, F](e, req)))
      }
    }
  }

}
