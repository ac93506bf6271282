/**
 * Marker trait and singleton objects naming three Bitcoin networks.
 */
package object control {

  trait Chain

  object Mainnet extends Chain

  object Testnet extends Chain

  object Regtest extends Chain

}
