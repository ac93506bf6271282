/*
 * Starts the service: reads the chain and an extended private key from configuration, logs the
 * first ten derived addresses, checks bitcoind, then serves the HTTP API. The actor system and its
 * dispatcher are implicit because the HTTP binding and the future callbacks below need them. Order
 * matters: the withdraw service needs the chain, client and key, and the API is bound only after
 * bitcoind answers.
 */
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import fr.acinq.bitcoin.DeterministicWallet.{derivePrivateKey, KeyPath}
import fr.acinq.bitcoin.{Base58, Base58Check, DeterministicWallet}
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContextExecutor}

object Launcher extends App with LazyLogging {

  logger.info("starting splunk")

  implicit val actorSystem: ActorSystem = ActorSystem()
  implicit val ec: ExecutionContextExecutor = actorSystem.dispatcher

  val config = ConfigFactory.load()

  /**
   * Any other value throws a MatchError and aborts startup.
   */
  val chain: control.Chain = config.getString("chain") match {
    case "mainnet" => control.Mainnet
    case "testnet" => control.Testnet
    case "regtest" => control.Regtest
  }
  // Object class names end in "$", so "Mainnet$" logs as "Mainnet".
  logger.info(s"using chain=${chain.getClass.getSimpleName.dropRight(1)}")

  /**
   * decode returns a pair; the key is its second element.
   */
  val xpriv = DeterministicWallet.ExtendedPrivateKey.decode(config.getString("xpriv"))._2
  logger.info(s"loaded xpriv")

  // for now we'll derive addresses from m/0/n
  val prefix = if (chain == control.Mainnet) Base58.Prefix.PubkeyAddress else Base58.Prefix.PubkeyAddressTestnet
  for (i <- 0L until 10) {
    val data = derivePrivateKey(xpriv, KeyPath(Seq(0L, i))).publicKey.hash160
    logger.info(s"${KeyPath(Seq(0L, i))} ==> ${Base58Check.encode(prefix, data)}")
  }

  val bitcoinClient = new bitcoind.ExtendedBitcoinClient(
    user = config.getString("bitcoind.user"),
    password = config.getString("bitcoind.password"),
    host = config.getString("bitcoind.host"),
    port = config.getInt("bitcoind.port")
  )

  val withdrawService = new control.WithdrawService(chain, bitcoinClient, xpriv)

  /**
   * Throws if bitcoind does not answer within ten seconds, so the API is never bound.
   */
  val blocks = Await.result(bitcoinClient.getHeight(), 10 seconds)
  logger.info(s"bitcoind okay, blocks=${blocks}")

  val apiHost = config.getString("server.host")
  val apiPort = config.getInt("server.port")
  val apiImpl = new api.Api(withdrawService)

  Http().bindAndHandle(apiImpl.route, apiHost, apiPort) map { bind: ServerBinding =>
    logger.info(s"api bound to ${bind.localAddress}")
  } recover {
    case t: Throwable =>
      logger.error(s"interface could not bind to $apiHost:$apiPort", t)
      throw t
  }

}
