/*
 * Builds, signs and broadcasts a Bitcoin withdrawal transaction that spends wallet outputs to a
 * list of recipients. doWithdraw fetches a fee rate and the previous transaction of each spent
 * outpoint at the same time. It turns the recipient addresses into output scripts and hands
 * everything to createTx. createTx adds change, deducts a fee and sorts the transaction before
 * signing, since the signatures commit to the final order.
 */
package control

import akka.actor.ActorSystem
import api._
import bitcoind.ExtendedBitcoinClient
import com.typesafe.scalalogging.LazyLogging
import fr.acinq.bitcoin
import fr.acinq.bitcoin.Crypto.{PrivateKey, PublicKey}
import fr.acinq.bitcoin._
import scodec.bits.ByteVector
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
  * Utilities to process a withdraw request
  */
class WithdrawService(chain: Chain, bc: ExtendedBitcoinClient, xpriv: DeterministicWallet.ExtendedPrivateKey)(implicit system: ActorSystem) extends LazyLogging {

  import WithdrawService._

  implicit val ec = system.dispatcher

  def doWithdraw(req: WithdrawalRequest): Future[Transaction] = {
    logger.info(s"processing withdraw=$req")
    // On Regtest no estimate is requested, and feerateKB2Kw raises the zero rate to
    // MIN_FEERATE_KW, giving 253 sat/kw.
    val feerateKwF = for {
      feerateKb <- (if (chain == Regtest) Future.successful(0 sat) else bc.feeRateKB(6))
      feerateKw = feerateKB2Kw(feerateKb)
      _ = logger.info(s"using feerate: $feerateKb/Kb $feerateKw/Kw for confirmationTarget=6")
    } yield feerateKw
    // Both futures are created before the for below, so fee estimation and transaction lookups run
    // concurrently, and one failed lookup fails the whole withdrawal.
    val inputDescriptors = Future.sequence(req.outPoints.map(out => {
      // Each outpoint carries its own derivation path, so each input may be signed by a different
      // child key of xpriv.
      val key = DeterministicWallet.derivePrivateKey(xpriv, DeterministicWallet.KeyPath(out.derivationPath))
      // The hex txid is reversed because OutPoint holds the hash in internal byte order, while
      // getRawTransaction takes the displayed id.
      val outPoint = OutPoint(ByteVector32.fromValidHex(out.txid).reverse, out.outIndex)
      // The spent output's amount and script are kept because each input's signature is computed
      // over them.
      bc.getRawTransaction(ByteVector32.fromValidHex(out.txid)).map(tx => InputDescriptor(outPoint, tx.txOut(out.outIndex), key.privateKey))
    }))
    for {
      feerateKw <- feerateKwF
      inputs <- inputDescriptors
      changeScript = Script.write(addressToPublicKeyScript(req.changeAddress, chain))
      outputs = req.recipients.map { recipient =>
        val publicKeyScript = addressToPublicKeyScript(recipient.address, chain)
        TxOut(Btc(recipient.amount).toSatoshi, publicKeyScript)
      }
      tx = createTx(feerateKw, inputs, outputs, changeScript)
      // The transaction is yielded only after the client accepts it, and a rejection fails the
      // returned future.
      _ <- bc.sendTransaction(tx)
    } yield tx
  }

  /**
    *
    * @param address Bitcoin public address, either P2PKH address, P2SH address or Bech32 address
    * @param chain   chain we're on
    * @return a public key script
    */
  def addressToPublicKeyScript(address: String, chain: Chain): Seq[ScriptElt] = {
    // Base58 is tried first, and Bech32 only if that decoding throws, so both errors are reported
    // when neither fits.
    Try {
      Base58Check.decode(address)
    } match {
      // Regtest shares the testnet Base58 prefixes, so testnet P2PKH and P2SH addresses are
      // accepted on both chains.
      case Success((Base58.Prefix.PubkeyAddressTestnet, pubKeyHash)) if (chain == Testnet || chain == Regtest) => Script.pay2pkh(pubKeyHash)
      case Success((Base58.Prefix.PubkeyAddress, pubKeyHash)) if chain == Mainnet => Script.pay2pkh(pubKeyHash)
      case Success((Base58.Prefix.ScriptAddressTestnet, scriptHash)) if (chain == Testnet || chain == Regtest) => OP_HASH160 :: OP_PUSHDATA(scriptHash) :: OP_EQUAL :: Nil
      case Success((Base58.Prefix.ScriptAddress, scriptHash)) if chain == Mainnet => OP_HASH160 :: OP_PUSHDATA(scriptHash) :: OP_EQUAL :: Nil
      case Success(_) => throw new IllegalArgumentException("base58 address does not match our blockchain")
      case Failure(base58error) => Try {
        Bech32.decodeWitnessAddress(address)
      } match {
        case Success((hrp, version, _)) if version != 0 => throw new IllegalArgumentException(s"invalid version $version in bech32 address")
        // A 20-byte program gives P2WPKH and a 32-byte one P2WSH, and any other length is rejected
        // before the prefix is checked.
        case Success((_, _, bin)) if bin.length != 20 && bin.length != 32 => throw new IllegalArgumentException("hash length in bech32 address must be either 20 or 32 bytes")
        // The human-readable part must match the chain, so a "tb" address on Mainnet falls through
        // to the mismatch case.
        case Success(("bc", _, bin)) if chain == Mainnet => OP_0 :: OP_PUSHDATA(bin) :: Nil
        case Success(("tb", _, bin)) if chain == Testnet => OP_0 :: OP_PUSHDATA(bin) :: Nil
        case Success(("bcrt", _, bin)) if chain == Regtest => OP_0 :: OP_PUSHDATA(bin) :: Nil
        case Success(_) => throw new IllegalArgumentException("bech32 address does not match our blockchain")
        case Failure(bech32error) => throw new IllegalArgumentException(s"$address is neither a valid Base58 address ($base58error) nor a valid Bech32 address ($bech32error)")
      }
    }
  }
}

object WithdrawService extends LazyLogging {

  case class InputDescriptor(outPoint: OutPoint, prevOut: TxOut, key: PrivateKey, sig: Option[ByteVector] = None)

  val TXIN_SEQUENCE_FINAL = 0xffffffffL

  /**
   * Floor for the per-kw rate, since feerateKB2Kw divides a per-kB rate by 4 and never returns
   * less: 10000 sat/kB gives 2500, and 800 gives 253.
   */
  val MIN_FEERATE_KW = 253

  val MIN_RELAY_FEERATE = 1000

  /**
    *
    * @param feeratePerKB fee rate per kilo-bytes
    * @return fee rate per kilo-weight
    */
  def feerateKB2Kw(feeratePerKB: Satoshi): Satoshi = Satoshi(Math.max(feeratePerKB.toLong / 4L, MIN_FEERATE_KW))

  /**
   * Integer division rounds down, so 253 sat/kw at a weight of 1000 gives 253 sat.
   */
  def weight2fee(feeratePerKw: Satoshi, weight: Int): Satoshi = {
    feeratePerKw * weight / 1000L
  }

  /**
   * Converts a 64-byte compact signature to DER and appends the SIGHASH_ALL byte.
   */
  def der(sig: ByteVector64): ByteVector = Crypto.compact2der(sig) :+ bitcoin.SIGHASH_ALL.toByte

  val PlaceHolderSig = ByteVector64(ByteVector.fill(64)(0xaa))
  // all signatures are 72 bytes max, we take into account the fact that signatures can be 70, 71 or 72 bytes long
  assert(der(PlaceHolderSig).size == 72)

  def createTx(feerateKw: Satoshi, inputs: List[InputDescriptor], outputs: List[TxOut], changeScriptPubkey: ByteVector): Transaction = {
    val totalIn = inputs.map(_.prevOut.amount).sum
    val totalOut = outputs.map(_.amount).sum
    if (totalOut > totalIn) throw new RuntimeException(s"can't send totalOut=$totalOut with totalIn=$totalIn")

    // Every input starts with a P2PKH script holding the placeholder signature and its real public
    // key, which are replaced after signing.
    val tx = Transaction(
      version = 2,
      txIn = inputs.map(inputDesc => {
        val sig = der(PlaceHolderSig)
        TxIn(inputDesc.outPoint, p2pkhSigScript(inputDesc.key.publicKey, sig), sequence = TXIN_SEQUENCE_FINAL)
      }),
      txOut = outputs,
      lockTime = 0)

    val change = totalIn - totalOut
    // For example, 100000 sat in and 60000 sat out adds a 40000 sat change output at the end.
    val tx1 = if (change > 0.sat) tx.copy(txOut = tx.txOut :+ TxOut(amount = change, publicKeyScript = changeScriptPubkey)) else tx
    val fee = weight2fee(feerateKw, tx1.weight())
    // Outputs including change always sum to totalIn, so this rejects inputs that can't pay the fee.
    if (tx1.txOut.map(_.amount).sum - fee <= 0.sat) throw new RuntimeException("not enough to afford fees?")
    // TODO: check dust ?

    val tx2 = if (fee > 0.sat && change > 0.sat && change - fee > 0.sat) {
      // if we change is > 0 after having paid fees, we reduce our change
      val changeIndex = tx1.txOut.indexWhere(_.publicKeyScript == changeScriptPubkey)
      // Continuing the example, the fee comes off the 40000 sat change; with only 100 sat of change,
      // the fee comes instead from the first output, which is the first recipient before sorting.
      tx1.copy(txOut = tx1.txOut.updated(changeIndex, TxOut(change - fee, changeScriptPubkey)))
    } else {
      // otherwise we reduce the first output
      tx1.copy(txOut = tx1.txOut.updated(0, tx1.txOut(0).copy(amount = tx1.txOut(0).amount - fee)))
    }

    logger.info(s"sending totalIn=$totalIn totalOut=$totalOut fee=$fee change=$change")

    // Sorting must precede signing because each signature covers the positions of the inputs and
    // outputs.
    val tx3 = LexicographicalOrdering.sort(tx2)

    // inputs are signed at their position in the sorted transaction
    val inputs1 = inputs.map { inputDesc =>
      val index = tx3.txIn.indexWhere(_.outPoint == inputDesc.outPoint)
      logger.info(s"signing with change:${tx3.txOut.exists(_.publicKeyScript == changeScriptPubkey)}")
      logger.info(s"signing input#$index")
      // This is a legacy sighash, which blanks the other inputs' scripts, so the scripts filled in
      // below leave these signatures valid.
      val sig = Transaction.signInput(tx3, index, inputDesc.prevOut.publicKeyScript, bitcoin.SIGHASH_ALL, inputDesc.prevOut.amount, SigVersion.SIGVERSION_BASE, inputDesc.key)
      inputDesc.copy(sig = Some(sig))
    }
    // update sig script for all inputs
    val tx4 = inputs1.foldLeft(tx3) {
      case (t, inputDesc) =>
        // Inputs are found by outpoint because sorting changed their order.
        val index = t.txIn.indexWhere(_.outPoint == inputDesc.outPoint)
        t.updateSigScript(index, p2pkhSigScript(inputDesc.key.publicKey, inputDesc.sig.get))
    }

    tx4
  }

  def p2pkhSigScript(key: PublicKey, sig: ByteVector): ByteVector = Script.write(OP_PUSHDATA(sig) :: OP_PUSHDATA(key) :: Nil)

}
