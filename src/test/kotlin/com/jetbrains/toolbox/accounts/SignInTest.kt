/*
 * Follows a full account sign-in against SignInStandIn on a local HTTP server: login opens an
 * authorization URL with a PKCE code challenge, the server's redirect gives a callback carrying a
 * code, openUrl hands it back, and the code is exchanged for a token together with its verifier.
 * Then a fresh provider must find the account and the token in the keychain, a download that needs
 * an id_token must get a Bearer header, and logout must remove the token. The steps have to run in
 * this order, since each one relies on what the one before it stored.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProgressManagerImpl
import com.jetbrains.toolbox.RecordedAccountServices
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import stubs.SignInStandIn

class SignInTest {
    @Test
    fun `a sign-in callback with a code from the token endpoint yields a stored token`() {
        val home = Files.createTempDirectory("signin-home").toFile()
        System.setProperty("user.home", home.path)
        val standIn = SignInStandIn(expiresIn = 30) // within the minute of margin: each use refreshes
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { standIn.register(it); it.start() }
        try {
            // server.url is set before RecordedAccountServices is created, so the account services
            // talk to the local server.
            System.setProperty("server.url", "http://127.0.0.1:${server.address.port}")
            with(RecordedAccountServices()) {
                // The item's authenticator asks the account provider for an id_token.
                val item = RemoteFeedItem(auth = Authenticator("account", "id_token"))
                // Before login there is no token, so asking for the header fails with the message
                // checked next.
                val noAccount = assertFails { runBlocking { item.getAuthHeaderIfRequired(downloads.createSession(), accounts.jba, settings) } }
                assertEquals("No account token for the download", noAccount.message)

                api.request("login", """{"provider":"account"}""")
                // The recording browser got exactly one URL, the authorization page.
                val authUrl = URI(opened.single())
                assertTrue(authUrl.rawQuery.contains("code_challenge="), "the opened URL: $authUrl")
                val connection = authUrl.toURL().openConnection() as HttpURLConnection
                // Redirects are not followed, so the Location header with the devtools callback
                // can be read.
                connection.instanceFollowRedirects = false
                val callback = connection.getHeaderField("Location")
                assertTrue(callback.startsWith("devtools://account/auth?code="), callback)

                // The callback is wrapped in a JSON string, so its query characters are escaped.
                api.request("openUrl", JsonObject(mapOf("url" to JsonPrimitive(callback))).toString())

                // The code is the callback's code parameter, up to the next &.
                val code = callback.substringAfter("code=").substringBefore('&')
                // The first token request is the code exchange; it must carry the same code and a
                // non-empty verifier.
                val form = standIn.tokenRequests.first()
                assertEquals(code, form["code"])
                assertTrue(form["code_verifier"].orEmpty().isNotEmpty())
                assertTrue(api.request("accounts", "{}").contains("user@example.invalid"))
                // A fresh start finds the user and the token in the keychain.
                val account = JetBrainsAccountProviderImpl(
                    AccountManager(KeychainImpl()), JetBrainsAccountConfig(ProgressManagerImpl(), settings, downloads), downloads, browser
                ).primaryAccount.value!!
                // This getToken sends the refresh_token grant, making two token requests in all.
                val token = runBlocking { accounts.jba.getToken(downloads.createSession(), account, false) }!!
                assertTrue(token.idToken.startsWith("id-"))
                assertEquals("refresh_token", standIn.tokenRequests.last()["grant_type"])
                assertEquals(2, standIn.tokenRequests.size)
                // The header is now a Bearer carrying the id token.
                val header = runBlocking { item.getAuthHeaderIfRequired(downloads.createSession(), accounts.jba, settings) }
                assertTrue(header!!.startsWith("Bearer id-"), header)

                api.request("logout", """{"provider":"account"}""")
                // A new AccountManager reading the keychain finds no token after logout.
                assertEquals(null, AccountManager(KeychainImpl()).loadToken(account))
            }
        } finally {
            // Runs even when an assertion fails: stops the server, clears server.url and deletes
            // the home.
            server.stop(0)
            System.clearProperty("server.url")
            home.deleteRecursively()
        }
    }
}
