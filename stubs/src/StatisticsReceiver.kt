// Stand-in for the statistics service: receives the usage events the app sends.
//   POST /statistics/v1/events   {"device": "...", "events": [{...}, ...]}  -> 200 {"received": n}; 400 when malformed
//   GET  /statistics/v1/events   the events received so far, as a JSON array
// StandInServer registers it on its server; each received event is also printed on one line.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CopyOnWriteArrayList

class StatisticsReceiver {
    val events = CopyOnWriteArrayList<JsonObject>()

    fun register(server: HttpServer) {
        server.createContext("/statistics/v1/events") { exchange -> exchange.use { handle(it) } }
    }

    fun handle(exchange: HttpExchange) {
        when (exchange.requestMethod) {
            "GET" -> reply(exchange, 200, JsonArray(events.toList()).toString())
            "POST" -> {
                val received = try {
                    val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                    body.getValue("events").jsonArray.map { it.jsonObject }
                } catch (e: Exception) {
                    return reply(exchange, 400, "{\"error\":\"malformed events: ${e.javaClass.simpleName}\"}")
                }
                received.forEach { println("statistics event: $it") }
                events.addAll(received)
                reply(exchange, 200, "{\"received\":${received.size}}")
            }
            else -> reply(exchange, 405, "{\"error\":\"method not allowed\"}")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
