/*
 * Serves one HTTP endpoint: a POST to "withdraw" whose JSON body decodes into a WithdrawalRequest
 * is passed to the withdraw service, and the resulting transaction is returned as its string form
 * or the request is rejected with the failure message.
 */
package api

import akka.http.scaladsl.server.{Directives, Route, ValidationRejection}
import com.typesafe.scalalogging.LazyLogging
import control.WithdrawService
import fr.acinq.bitcoin.Transaction
import org.json4s.{DefaultFormats, jackson}
import scala.concurrent.duration._

import scala.util.{Failure, Success}

class Api(ws: WithdrawService) extends Directives with de.heikoseeberger.akkahttpjson4s.Json4sSupport with LazyLogging {

  /**
   * Json4sSupport uses these implicits to decode request bodies and encode responses.
   */
  implicit val formats: DefaultFormats.type = DefaultFormats
  implicit val serialization: jackson.Serialization.type = jackson.Serialization

  val route: Route =
    // The whole body must arrive within ten seconds before decoding starts.
    toStrictEntity(10.seconds) {
      path("withdraw") {
        post {
          entity(as[WithdrawalRequest]) { req =>
            onComplete(ws.doWithdraw(req)) {
              case Success(tx: Transaction) =>
                complete(tx.toString())
              case Failure(thr) =>
                logger.error("could not create the transaction", thr)
                // Failures become a rejection, so Akka's rejection handling picks the status code.
                reject(ValidationRejection(s"could not create the transaction: ${thr.getMessage}", Some(thr)))
            }
          }
        }
      }
    }
}

case class WithdrawalRequest(changeAddress: String, outPoints: List[WithdrawOutpoint], recipients: List[WithdrawRecipient])
case class WithdrawOutpoint(txid: String, outIndex: Int, derivationPath: String)
case class WithdrawRecipient(address: String, amount: BigDecimal)
