/*
 * Answers every request path through one handler: status 200 with the JSON that Api dispatches for
 * the path, or a plain-text 404 when Api returns JsNull. Lisa.main creates it, calls start, then
 * reads port.
 */
package ch.uzh.ifi.seal.lisa.core.web

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import spray.json.JsNull

/**
 * Serves Api on 127.0.0.1: a path answers the JSON that Api dispatches for it, or 404 where there is
 * none.
 */
class ApiServer(api: Api, port: Int) {

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)

  server.createContext("/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      // Drops the leading slash, so /graph.json dispatches graph.json.
      val json = api.dispatch(exchange.getRequestURI.getPath.stripPrefix("/"))
      val found = json != JsNull
      val body = (if (found) json.compactPrint else "not found").getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", if (found) "application/json" else "text/plain")
      exchange.sendResponseHeaders(if (found) 200 else 404, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    }
  })

  def start(): Unit = server.start()

  /**
   * The port actually bound, which differs from the argument when that was 0.
   */
  def port(): Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

}
