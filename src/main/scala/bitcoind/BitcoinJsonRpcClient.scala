/*
 * Sends JSON-RPC calls to a bitcoind node as authenticated HTTP POSTs and returns the parsed
 * results. callRaw calls invoke, which builds the request through createHttpRequest and
 * rpcRequestToString, then reads the reply back as a JsonRPCResponse.
 */
package bitcoind

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentType, HttpEntity, HttpMethods, HttpRequest, MediaTypes}
import akka.http.scaladsl.model.headers.BasicHttpCredentials
import com.typesafe.scalalogging.LazyLogging
import org.json4s.{DefaultFormats, JValue}

import scala.concurrent.Future

case class JsonRPCRequest(jsonrpc: String = "1.0", id: String = "scala-client", method: String, params: Seq[Any])

case class Error(code: Int, message: String)

case class JsonRPCResponse(result: JValue, error: Option[Error], id: String)

/**
 * The exception message puts the code after the message text, e.g. message "x" with code -5 gives
 * "x (code: -5)".
 */
case class JsonRPCError(error: Error) extends java.io.IOException(error.message + " (code: " + error.code + ")")

class BitcoinJsonRPCClient(user: String, password: String, host: String = "127.0.0.1", port: Int = 8332)(implicit system: ActorSystem) extends LazyLogging {
  implicit val ec = system.dispatcher
  implicit val formats = DefaultFormats.withBigDecimal
  implicit val serialization = org.json4s.jackson.Serialization

  import org.json4s.JsonDSL._
  import org.json4s.JsonAST._

  def rpcRequestToString(req: JsonRPCRequest) = {
    // callRaw hands over its varargs as the single first element of params
    val params = req.params.head.asInstanceOf[Seq[Any]].toList match {
      // A call with no arguments, such as callRaw("getblockcount"), still sends "params": [].
      case Nil => JArray(List())
      // Only String and Int arguments are converted; an argument of any other type makes this
      // match throw a MatchError.
      case s => JArray(s.map {
        case s: String => JString(s)
        case i: Int => JInt(i)
      })
    }
    // The jsonrpc field is not written; only id, method and params are sent.
    serialization.write(JObject(
      JField("id", JString(req.id)),
      JField("method", JString(req.method)),
      JField("params", params)
    ))
  }

  def callRaw(method: String, params: Any*): Future[JValue] = {
    invoke(method, params) map {
      // A reply with an error is logged and thrown, so the returned future fails with
      // IllegalStateException.
      case JsonRPCResponse(result, None, _) ⇒ result
      case JsonRPCResponse(_, Some(error), _) ⇒
        logger.error(s"bitcoind '$method' RPC failed: error_code=${error.code} error_message=${error.message}")
        throw new IllegalStateException(s"bitcoind '$method' RPC failed: error_code=${error.code} error_message=${error.message}")
    }
  }

  def invoke(method: String, params: Any*): Future[JsonRPCResponse] = {
    // Called from callRaw, params has one element, the caller's argument sequence, which
    // rpcRequestToString unpacks.
    val httpRequest = createHttpRequest(JsonRPCRequest(method = method, params = params))
    logger.info(s"calling bitcoind '$method'")
    Http().singleRequest(httpRequest) flatMap { response ⇒
      // The HTTP status is not checked: the body is joined as UTF-8 text and always parsed as a
      // JsonRPCResponse.
      response.entity.dataBytes.runFold("")(
        (str, bytes) ⇒ str ++ bytes.decodeString("UTF-8")).map { responseBody ⇒
        serialization.read[JsonRPCResponse](responseBody)
      }
    }
  }

  private def createHttpRequest(payload: JsonRPCRequest): HttpRequest = {
    logger.debug(s"request_payload=${rpcRequestToString(payload)}")
    HttpRequest().
      withMethod(HttpMethods.POST).
      withUri(s"http://$host:$port").
      addCredentials(BasicHttpCredentials(user, password)).
      withEntity(HttpEntity(
        rpcRequestToString(payload)
      ).withContentType(ContentType(MediaTypes.`application/json`)))
  }

}
