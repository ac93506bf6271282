/*
 * Runs the whole service in this JVM against a regtest node. The test points the service's config
 * at a free port, starts Launcher, and mines a spendable coinbase to the key at m/0/0 using the
 * service's own client and key. It then posts withdrawals of that coinbase over HTTP and checks
 * the mempool, the outputs, and a refusal with status 400.
 */
import com.typesafe.config.ConfigFactory
import fr.acinq.bitcoin.DeterministicWallet.{derivePrivateKey, KeyPath}
import fr.acinq.bitcoin._
import java.io.File
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest}
import java.net.{ServerSocket, Socket, URI}
import org.json4s.DefaultFormats
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

/**
 * Starts the service and withdraws on regtest against the bitcoind stand-in, which this test starts
 * itself (stubs/bitcoind/run) unless one already answers on 127.0.0.1:18443.
 */
class LauncherTest {
  implicit val formats: DefaultFormats.type = DefaultFormats

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /**
   * Tries to connect twice a second, sleeping 500 ms after each refused attempt, and stops at the
   * first success.
   */
  def waitForPort(port: Int, seconds: Int): Boolean =
    (1 to seconds * 2).exists(_ => Try(new Socket("127.0.0.1", port).close()).isSuccess || { Thread.sleep(500); false })

  @Test def startsAndWithdrawsOnRegtest(): Unit = {
    val node = if (waitForPort(18443, 0)) None else Some(new ProcessBuilder("stubs/bitcoind/run")
      .redirectErrorStream(true).redirectOutput(new File("target/bitcoind.log")).start())
    try {
      assertTrue("the bitcoind stand-in did not start, see target/bitcoind.log", waitForPort(18443, 300))
      // Binding port 0 lets the OS pick a free port; the socket is closed at once so the service
      // can bind that port itself.
      val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
      System.setProperty("server.port", port.toString)
      // Config caches system properties, so without this the service would not see the server.port
      // just set.
      ConfigFactory.invalidateCaches()
      Launcher.main(Array())
      assertTrue(waitForPort(port, 10))

      val bc = Launcher.bitcoinClient
      def key(path: String) = derivePrivateKey(Launcher.xpriv, KeyPath(path)).publicKey
      def address(path: String) = Base58Check.encode(Base58.Prefix.PubkeyAddressTestnet, key(path).hash160)
      // bcoin's regtest encodes P2PKH addresses with the version byte 0x3c
      val minedTo = Base58Check.encode(0x3c.toByte, key("m/0/0").hash160)
      // 101 blocks put 100 blocks on top of the first one, enough for its coinbase to be spent.
      val blocks = await(bc.callRaw("generatetoaddress", 101, minedTo)).extract[List[String]]
      val coinbase = (await(bc.callRaw("getblock", blocks.head)) \ "tx")(0).extract[String]
      val reward = await(bc.getRawTransaction(ByteVector32.fromValidHex(coinbase))).txOut(0).amount
      val witnessProgram = ByteVector32.One.take(20)
      val bech32 = Bech32.encodeWitnessAddress("bcrt", 0, witnessProgram)

      // Spends output 0 of that coinbase with the key at m/0/0, sending 1.5 BTC to m/0/1 and 0.25
      // BTC to the bech32 address; only the change address varies between calls.
      def withdraw(changeAddress: String) = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/withdraw"))
        .header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString(
          s"""{"changeAddress":"$changeAddress","outPoints":[{"txid":"$coinbase","outIndex":0,"derivationPath":"m/0/0"}],
             |"recipients":[{"address":"${address("m/0/1")}","amount":1.5},{"address":"$bech32","amount":0.25}]}""".stripMargin))
        .build(), BodyHandlers.ofString())

      val ok = withdraw(address("m/0/2"))
      assertEquals(ok.body, 200, ok.statusCode)
      // The body is the transaction hex as a JSON string, so the quotes are stripped before
      // parsing.
      val tx = Transaction.read(ok.body.stripPrefix("\"").stripSuffix("\""))
      assertTrue(await(bc.callRaw("getrawmempool")).extract[List[String]].contains(tx.txid.toHex))
      // the fee is 253 sat/kw at the weight of 1028 that the transaction has with placeholder signatures
      assertEquals(Set(
        TxOut(150000000 sat, Script.pay2pkh(key("m/0/1"))),
        TxOut(25000000 sat, Script.write(OP_0 :: OP_PUSHDATA(witnessProgram) :: Nil)),
        TxOut(reward - (175000000 sat) - (260 sat), Script.pay2pkh(key("m/0/2")))),
        tx.txOut.toSet)

      // This change address is not one for this chain, so the service must answer 400 with the
      // chain-mismatch message.
      val wrongChain = withdraw("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2")
      assertEquals(400, wrongChain.statusCode)
      assertTrue(wrongChain.body, wrongChain.body.contains("does not match our blockchain"))
    } finally node.foreach(_.destroy())
  }
}
