/*
 * Checks that ExtendedBitcoinClient sends the expected JSON-RPC params and turns replies into
 * values or exceptions. Each test creates a FakeBitcoind and stores it in fake, so stop can shut
 * it and the actor system down afterwards.
 */
package bitcoind

import akka.actor.ActorSystem
import fr.acinq.bitcoin.{ByteVector32, Satoshi}
import org.junit.Assert._
import org.junit.{After, Test}
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class BitcoinJsonRpcClientTest {
  implicit val system: ActorSystem = ActorSystem()
  var fake: FakeBitcoind = _

  @After def stop(): Unit = { fake.stop(); system.terminate() }

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  @Test def sendsParamsAndReadsReplies(): Unit = {
    fake = new FakeBitcoind(Map(
      "getblockchaininfo" -> FakeBitcoind.result("""{"blocks":7}"""),
      "estimatesmartfee" -> FakeBitcoind.result("""{"feerate":0.00012,"blocks":6}""")))
    val bc = fake.client
    assertEquals(7, await(bc.getHeight()))
    // The fake's 0.00012 BTC/kB comes back as 12000 sat.
    assertEquals(Satoshi(12000), await(bc.feeRateKB(6)))
    assertTrue(fake.bodies(0).contains("\"params\":[]"))
    assertTrue(fake.bodies(1).contains("\"params\":[6,\"ECONOMICAL\"]"))
  }

  @Test def failsOnAnErrorReplyAndANegativeFeerate(): Unit = {
    fake = new FakeBitcoind(Map(
      "getrawtransaction" -> """{"result":null,"error":{"code":-5,"message":"No such transaction"},"id":"scala-client"}""",
      "estimatesmartfee" -> FakeBitcoind.result("""{"feerate":-1}""")))
    val bc = fake.client
    // An error object in the reply gives IllegalStateException, and a feerate of -1 gives
    // IllegalArgumentException.
    assertThrows(classOf[IllegalStateException], () => await(bc.getRawTransaction(ByteVector32.Zeroes)))
    assertThrows(classOf[IllegalArgumentException], () => await(bc.feeRateKB(6)))
  }
}
