// Stand-in for the sign-in services: the account service, the team server and an enterprise server.
// Plain: it issues tokens for any code and answers the user endpoints for the tokens it issued.
//   GET  /account/v1/config.xml        the account config document, naming the OAuth server
//   GET  <prefix>/<authorize>          redirects to the redirect_uri (the app's link) with a fresh code and the state
//   POST <prefix>/<token>              form grant_type=authorization_code|refresh_token: a JSON token set
//   GET  <prefix>/<user>               with "Authorization: Bearer <access or id token>": the user document
// Prefixes: /account/v1 (oauth/authorize, oauth/token, api/user), /team (oauth/auth, oauth/token, api/me),
// /enterprise (oauth/authorize, oauth/token, api/user). Joined to StandInServer's HttpServer.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInStandIn(private val expiresIn: Long = 3600) {
    private class Service(val prefix: String, val authorize: String, val token: String, val user: String, val userJson: String)

    private val services = listOf(
        Service("/account/v1", "/oauth/authorize", "/oauth/token", "/api/user", user("account-user-1", "Sample User", "user@example.invalid")),
        Service("/team", "/oauth/auth", "/oauth/token", "/api/me", user("team-user-1", "Team User", "team@example.invalid")),
        Service("/enterprise", "/oauth/authorize", "/oauth/token", "/api/user", user("company-user-1", "Company User", "company@example.invalid")),
    )
    private val issued = ConcurrentHashMap<String, Service>()

    /** Token requests seen, newest last: the form of each, for tests. */
    val tokenRequests: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    fun register(server: HttpServer) {
        server.createContext("/account/v1/config.xml") { exchange ->
            exchange.use {
                reply(it, 200, "application/xml", """<?xml version="1.0" encoding="UTF-8"?>
                    |<config>
                    |  <service name="other" kind="public" url="https://services.invalid/other"/>
                    |  <service name="oauth" kind="public" url="https://services.invalid/account/v1/oauth"/>
                    |</config>
                    |""".trimMargin())
            }
        }
        for (service in services) server.createContext(service.prefix + "/") { exchange -> exchange.use { handle(service, it) } }
    }

    private fun handle(service: Service, exchange: HttpExchange) {
        when (exchange.requestURI.path.removePrefix(service.prefix)) {
            // Redirects at once with a new code, with no sign-in step and no check of client_id,
            // response_type or redirect_uri. An OAuth 2.0 authorization server authenticates the
            // user first and rejects an unregistered client or redirect_uri.
            service.authorize -> {
                val query = parse(exchange.requestURI.rawQuery)
                val redirect = query["redirect_uri"] ?: return reply(exchange, 400, "text/plain", "No redirect_uri\n")
                val location = redirect + (if ('?' in redirect) "&" else "?") + "code=" + UUID.randomUUID() +
                    "&state=" + URLEncoder.encode(query["state"] ?: "", Charsets.UTF_8)
                exchange.responseHeaders.add("Location", location)
                reply(exchange, 302, "text/plain", "$location\n")
            }
            service.token -> {
                if (exchange.requestMethod != "POST") return reply(exchange, 405, "text/plain", "POST only\n")
                val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                tokenRequests += form
                val grant = form["grant_type"]
                if (grant != "authorization_code" && grant != "refresh_token") return reply(exchange, 400, "application/json", """{"error":"unsupported_grant_type"}""")
                val access = "access-" + UUID.randomUUID()
                // The id_token is an opaque random string here, not the signed JWT that OpenID
                // Connect defines.
                val id = "id-" + UUID.randomUUID()
                issued[access] = service
                issued[id] = service
                reply(exchange, 200, "application/json",
                    """{"access_token":"$access","id_token":"$id","refresh_token":"refresh-${UUID.randomUUID()}","token_type":"Bearer","expires_in":$expiresIn}""")
            }
            service.user -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token == null || issued[token] != service) return reply(exchange, 401, "text/plain", "Unknown token\n")
                reply(exchange, 200, "application/json", service.userJson)
            }
            else -> reply(exchange, 404, "text/plain", "Not found: ${exchange.requestURI.path}\n")
        }
    }

    private fun user(id: String, name: String, email: String) = """{"id":"$id","fullName":"$name","email":"$email"}"""

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
