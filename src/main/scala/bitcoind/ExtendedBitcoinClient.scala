/*
 * Wraps bitcoind JSON-RPC calls made through callRaw and turns the JSON replies into typed
 * futures. Broadcasting returns the txid string, fee estimates become satoshis per kilobyte, raw
 * transactions are parsed from hex, and the height is the block count.
 */
package bitcoind

import akka.actor.ActorSystem
import fr.acinq.bitcoin.{Btc, ByteVector32, Satoshi, Transaction, btc2satoshi}
import org.json4s._

import scala.concurrent.Future

class ExtendedBitcoinClient(user: String, password: String, host: String = "127.0.0.1", port: Int = 8332)(implicit system: ActorSystem) extends BitcoinJsonRPCClient(user, password, host, port) {

  def sendTransaction(tx: Transaction): Future[String] = {
    callRaw("sendrawtransaction", tx.bin.toHex).map(_.extract[String])
  }

  def feeRateKB(confirmationTarget: Int): Future[Satoshi] = {
    callRaw("estimatesmartfee", confirmationTarget, "ECONOMICAL").map { jvalue =>
      jvalue \ "feerate" match {
        // estimatesmartfee gives the ECONOMICAL feerate in BTC per kilobyte, so it is converted to
        // satoshis.
        case JDecimal(feerate) => btc2satoshi(Btc(feerate))
        case JInt(feerate) if feerate.toLong < 0 => throw new IllegalArgumentException(s"error estimatesmartfee returned feerate=$feerate")
      }
    }
  }

  def getRawTransaction(txId: ByteVector32): Future[Transaction] =
    // Verbosity 0 makes bitcoind return the serialized transaction as hex, which Transaction.read
    // decodes.
    callRaw("getrawtransaction", txId.toHex, 0).map(_.extract[String]).map(Transaction.read)

  def getHeight(): Future[Int] =
    callRaw("getblockchaininfo").map(info => (info \ "blocks").extract[Int])
}
