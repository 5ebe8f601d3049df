/*
 * Models the failures a client call can raise as one sealed error family, where each case is a
 * real Throwable that keeps the Request it came from, so callers can match exhaustively and still
 * rethrow.
 */
package draletra.http.client

import draletra.http.ApiDef.Failure

sealed trait ClientException[D, F <: Failure] {
  // This self-type lets asThrowable return this without a cast.
  self: Throwable =>
  def request: Request[D]

  def asThrowable: Throwable = this
}

object ClientException {

  case class ExpectedFailure[D, F <: Failure](failure: F, request: Request[D])
    extends Throwable(failure) with ClientException[D, F]

  case class CommunicationError[D, F <: Failure](exception: Throwable, request: Request[D])
    extends Throwable(exception) with ClientException[D, F]

  case class InvalidEnvelope[D, F <: Failure](rawData: D, exception: Throwable, request: Request[D])
    extends Throwable(exception) with ClientException[D, F]

  case class InvalidData[D, F <: Failure](rawData: D, exception: Throwable, request: Request[D])
    extends Throwable(exception) with ClientException[D, F]

  case class InputDataError[D, F <: Failure](rawData: D, request: Request[D])
    extends Throwable with ClientException[D, F]

  /**
   * Like InputDataError, this is built with no cause Throwable, so the server's code and data sit
   * only in these fields.
   */
  case class ServerError[D, F <: Failure](
    message: String,
    codeOpt: Option[Int],
    dataOpt: Option[D],
    request: Request[D]
  ) extends Throwable with ClientException[D, F]

}
