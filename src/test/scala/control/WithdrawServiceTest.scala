/*
 * Tests the withdrawal logic piece by piece: address-to-script conversion for each chain, fee and
 * change handling in createTx, input signing after sorting, and the feerate floor. A last test
 * runs doWithdraw end to end against a FakeBitcoind that answers the fee estimate, the funding
 * lookup and the broadcast. All keys come from one fixed seed, so expected scripts and fees are
 * reproducible.
 */
package control

import akka.actor.ActorSystem
import api.{WithdrawOutpoint, WithdrawRecipient, WithdrawalRequest}
import bitcoind.FakeBitcoind
import control.WithdrawService._
import fr.acinq.bitcoin.Base58.Prefix._
import fr.acinq.bitcoin.DeterministicWallet.{derivePrivateKey, KeyPath}
import fr.acinq.bitcoin._
import org.junit.Assert._
import org.junit.{After, Test}
import scodec.bits.ByteVector
import scala.concurrent.Await
import scala.concurrent.duration._

class WithdrawServiceTest {
  implicit val system: ActorSystem = ActorSystem()

  @After def stop(): Unit = system.terminate()

  val xpriv = DeterministicWallet.generate(ByteVector.fill(32)(1))
  val key0 = derivePrivateKey(xpriv, KeyPath("m/0/0")).privateKey
  val key1 = derivePrivateKey(xpriv, KeyPath("m/0/1")).privateKey
  /**
   * No RPC client is passed; this instance is used here only for addressToPublicKeyScript.
   */
  val ws = new WithdrawService(Regtest, null, xpriv)
  val h20 = ByteVector.fill(20)(1)
  val h32 = ByteVector.fill(32)(2)
  val recipientScript = Script.write(Script.pay2pkh(h20))
  val changeScript = Script.write(Script.pay2pkh(key1.publicKey))

  /**
   * Builds a P2PKH input owned by the given key; the txid is 32 copies of the byte txid, so
   * different txid values give distinct outpoints.
   */
  def input(amount: Satoshi, key: Crypto.PrivateKey = key0, txid: Int = 0) =
    InputDescriptor(OutPoint(ByteVector32(ByteVector.fill(32)(txid)), 0), TxOut(amount, Script.pay2pkh(key.publicKey)), key)

  @Test def givesTheScriptOfEachChainsAddressForms(): Unit = {
    // Regtest shares testnet's Base58 prefixes but has its own bech32 prefix, so only the hrp
    // tells it apart.
    for ((chain, pubkeyPrefix, scriptPrefix, hrp) <- List(
      (Mainnet, PubkeyAddress, ScriptAddress, "bc"),
      (Testnet, PubkeyAddressTestnet, ScriptAddressTestnet, "tb"),
      (Regtest, PubkeyAddressTestnet, ScriptAddressTestnet, "bcrt"))) {
      assertEquals(Script.pay2pkh(h20), ws.addressToPublicKeyScript(Base58Check.encode(pubkeyPrefix, h20), chain))
      assertEquals(OP_HASH160 :: OP_PUSHDATA(h20) :: OP_EQUAL :: Nil, ws.addressToPublicKeyScript(Base58Check.encode(scriptPrefix, h20), chain))
      // Version 0 programs of 20 and 32 bytes both map to OP_0 followed by a push of the program.
      for (program <- List(h20, h32))
        assertEquals(OP_0 :: OP_PUSHDATA(program) :: Nil, ws.addressToPublicKeyScript(Bech32.encodeWitnessAddress(hrp, 0, program), chain))
    }
  }

  @Test def refusesAddressesItCannotPayTo(): Unit = {
    def reason(address: String, chain: Chain) =
      assertThrows(classOf[IllegalArgumentException], () => ws.addressToPublicKeyScript(address, chain)).getMessage
    // A mainnet Base58 address is refused on testnet, and a testnet bech32 address is refused on
    // regtest.
    assertEquals("base58 address does not match our blockchain", reason(Base58Check.encode(PubkeyAddress, h20), Testnet))
    assertEquals("bech32 address does not match our blockchain", reason(Bech32.encodeWitnessAddress("tb", 0, h20), Regtest))
    assertEquals("invalid version 1 in bech32 address", reason(Bech32.encodeWitnessAddress("bc", 1, h32), Mainnet))
    // bitcoin-lib itself refuses a version 0 program of another length, so it is no address at all
    val neither = reason(Bech32.encodeWitnessAddress("bc", 0, ByteVector.fill(25)(1)), Mainnet)
    assertTrue(neither, neither.contains("neither a valid Base58 address") && neither.contains("nor a valid Bech32 address"))
  }

  @Test def takesTheFeeFromTheFirstOutputWhenTheChangeCannotPayIt(): Unit = {
    // 100000 sat in and 99900 sat out leave 100 sat of change, too little for the 228 sat fee. The
    // fee therefore comes off the recipient: 99900 − 228 = 99672, while the change stays at 100.
    val fromFirst = createTx(253 sat, List(input(100000 sat)), List(TxOut(99900 sat, recipientScript)), changeScript)
    // 253 sat/kw at a weight of 904 is 228 sat
    assertEquals(Set(TxOut(99672 sat, recipientScript), TxOut(100 sat, changeScript)), fromFirst.txOut.toSet)
  }

  @Test def refusesMoreThanSpentAndInputsThatCannotPayTheFee(): Unit = {
    // The outputs exceed the inputs by 1 sat, which is refused before any fee is considered.
    val tooMuch = assertThrows(classOf[RuntimeException], () => createTx(253 sat, List(input(1000 sat)), List(TxOut(1001 sat, recipientScript)), changeScript))
    assertTrue(tooMuch.getMessage.startsWith("can't send"))
    // 253 sat/kw at a weight of 768 is 194 sat
    val tooSmall = assertThrows(classOf[RuntimeException], () => createTx(253 sat, List(input(194 sat)), Nil, changeScript))
    // A 194 sat input with no outputs exactly equals the fee, and it is refused.
    assertEquals("not enough to afford fees?", tooSmall.getMessage)
  }

  @Test def signsEachInputWithItsOwnKeyAtItsSortedPlace(): Unit = {
    val inputs = List(input(30000 sat, key0, txid = 2), input(20000 sat, key1, txid = 1))
    val tx = createTx(253 sat, inputs, List(TxOut(40000 sat, recipientScript)), changeScript)
    // The input listed second, with txid bytes of 1, comes first in the transaction.
    // correctlySpends then throws unless each input was signed with its own key at its new place.
    assertEquals(inputs(1).outPoint, tx.txIn(0).outPoint)
    Transaction.correctlySpends(tx, inputs.map(i => i.outPoint -> i.prevOut).toMap, ScriptFlags.STANDARD_SCRIPT_VERIFY_FLAGS)
  }

  @Test def floorsTheFeerateAtTheMinimum(): Unit = {
    // Dividing by 4 gives 200 sat/kw for 800 sat/kB, which is raised to 253; 10000 sat/kB gives
    // 2500 unchanged.
    assertEquals(Satoshi(253), feerateKB2Kw(800 sat))
    assertEquals(Satoshi(2500), feerateKB2Kw(10000 sat))
  }

  @Test def withdrawsOnTestnetAfterAFeeEstimate(): Unit = {
    val funding = Transaction(2, List(TxIn(OutPoint(ByteVector32.Zeroes, 0), ByteVector.empty, TXIN_SEQUENCE_FINAL)), List(TxOut(1 btc, Script.pay2pkh(key0.publicKey))), 0)
    val fake = new FakeBitcoind(Map(
      "estimatesmartfee" -> FakeBitcoind.result("""{"feerate":0.0002,"blocks":6}"""),
      "getrawtransaction" -> FakeBitcoind.result("\"" + funding.toString() + "\""),
      "sendrawtransaction" -> FakeBitcoind.result("\"" + funding.txid.toHex + "\"")))
    try {
      val req = WithdrawalRequest(Base58Check.encode(PubkeyAddressTestnet, key1.publicKey.hash160),
        List(WithdrawOutpoint(funding.txid.toHex, 0, "m/0/0")),
        List(WithdrawRecipient(Bech32.encodeWitnessAddress("tb", 0, h20), BigDecimal("0.4"))))
      // 0.0002 BTC/kB is 5000 sat/kw, and the weight with the placeholder signature is 892: 4460 sat
      val tx = Await.result(new WithdrawService(Testnet, fake.client, xpriv).doWithdraw(req), 10.seconds)
      // Change is 100000000 − 40000000 − 4460 = 59995540 sat, paid to the change address at m/0/1.
      assertEquals(Set(TxOut(40000000 sat, Script.write(OP_0 :: OP_PUSHDATA(h20) :: Nil)), TxOut(59995540 sat, changeScript)), tx.txOut.toSet)
      Transaction.correctlySpends(tx, List(funding), ScriptFlags.STANDARD_SCRIPT_VERIFY_FLAGS)
      assertTrue(fake.bodies.exists(_.contains("\"method\":\"estimatesmartfee\"")))
      // The last request is the broadcast, and it must carry the exact signed transaction that was
      // returned.
      assertTrue(fake.bodies.last.contains(tx.toString()))
    } finally fake.stop()
  }
}
