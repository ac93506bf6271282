package bitcoind

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import scala.collection.mutable

/**
 * A JSON-RPC server on a free local port for the tests: answers each method with the result given
 * for it and keeps the request bodies in the order they came.
 */
class FakeBitcoind(results: Map[String, String]) {
  val bodies = mutable.Buffer[String]()
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", exchange => {
    val body = new String(exchange.getRequestBody.readAllBytes(), "UTF-8")
    bodies.synchronized(bodies += body)
    val method = "\"method\":\"(\\w+)\"".r.findFirstMatchIn(body).get.group(1)
    val reply = results(method).getBytes("UTF-8")
    exchange.sendResponseHeaders(200, reply.length)
    exchange.getResponseBody.write(reply)
    exchange.close()
  })
  server.start()

  def client(implicit system: akka.actor.ActorSystem) = new ExtendedBitcoinClient("user", "password", "127.0.0.1", server.getAddress.getPort)

  def stop(): Unit = server.stop(0)
}

object FakeBitcoind {
  def result(json: String) = s"""{"result":$json,"error":null,"id":"scala-client"}"""
}
