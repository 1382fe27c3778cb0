// Stand-in for a running IDE's local server and for a plugin repository, for runs and tests on this machine.
//   POST /api/tool/<endpoint>        {"build": "...", "version": "..."} -> 200 {"status": ANSWER, "pid": PID}
//   GET  /control/ide?answer=A&pid=P sets the IDE's answer (default "ignore") and the pid it gives (default its own)
//   GET  /control/ide                the notifications received so far, one a line
//   any  /plugin-repository/<path>   a plugin repository: answers the path and the Authorization header it got
// StandInServer registers it on its server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class IdeStandIn {
    @Volatile var answer = "ignore"
    @Volatile var pid = ProcessHandle.current().pid()
    val notifications = CopyOnWriteArrayList<String>()

    fun register(server: HttpServer) {
        server.createContext("/api/tool/") { exchange -> exchange.use { notify(it) } }
        server.createContext("/control/ide") { exchange -> exchange.use { control(it) } }
        server.createContext("/plugin-repository/") { exchange -> exchange.use { repository(it) } }
    }

    private fun notify(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "{\"error\":\"method not allowed\"}")
        val endpoint = exchange.requestURI.path.removePrefix("/api/tool/")
        val body = try {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        } catch (e: Exception) {
            return reply(exchange, 400, "{\"error\":\"malformed notification\"}")
        }
        println("IDE notification $endpoint: $body, answering $answer")
        notifications.add("$endpoint $body")
        reply(exchange, 200, JsonObject(mapOf("status" to JsonPrimitive(answer), "pid" to JsonPrimitive(pid))).toString())
    }

    private fun control(exchange: HttpExchange) {
        val params = exchange.requestURI.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") } ?: emptyMap()
        params["answer"]?.let { answer = it }
        params["pid"]?.toLongOrNull()?.let { pid = it }
        reply(exchange, 200, notifications.joinToString("\n", postfix = "\n"))
    }

    private fun repository(exchange: HttpExchange) {
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        reply(exchange, 200, JsonObject(mapOf("path" to JsonPrimitive(exchange.requestURI.path),
            "authorization" to (authorization?.let(::JsonPrimitive) ?: JsonNull))).toString())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
