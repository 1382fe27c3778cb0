package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.RecordedAccountServices
import com.jetbrains.toolbox.datamodel.IntelliJPlatform
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import stubs.StandInServer

class PluginRepositoryProxyTest {
    private fun get(url: String): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        val code = connection.responseCode
        // Codes from 400 up take their body from the error stream. A null stream gives an empty
        // body, so the result always has a string.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
    }

    @Test
    fun `forwards under a tool's prefix with the signed-in account's token and refuses others`() {
        System.setProperty("user.home", Files.createTempDirectory("proxy-home").toString())
        StandInServer(0).use { standIn ->
            System.setProperty("server.url", "http://127.0.0.1:${standIn.port}")
            with(RecordedAccountServices()) {
                PluginRepositoryServer().use { proxy ->
                    val channel = LocalChannel(false, File("apps/sample-editor/ch-0"), "sample-editor", "ch-0", false)
                    val feedItem = RemoteFeedItem(productCode = "sample-editor", build = "1.0.0",
                        intelliJPlatform = IntelliJPlatform("SE", pluginRepository = "https://services.invalid/plugin-repository"))
                    val item = LocalFeedItem.localApplication(feedItem, "apps/sample-editor/ch-0/1.0.0", "apps/sample-editor/ch-0/1.0.0", channel)
                    proxy.updateHandlers(listOf(item), PluginRepositoryServer.accountAuthorization(accounts.jba, downloads))
                    val url = proxy.urlOf(proxy.servlet.handlers.single()) + "/files/plugin.zip"
                    // Before any sign-in the request is still forwarded, just without an
                    // Authorization header.
                    assertTrue(get(url).second.contains("\"authorization\":null"))

                    api.request("login", """{"provider":"account"}""")
                    // Redirects are off so that the 302's Location, which is the app's link with a
                    // fresh code and the state, can be handed to openUrl as if a browser had
                    // opened it.
                    val signIn = URI(opened.single()).toURL().openConnection() as HttpURLConnection
                    signIn.instanceFollowRedirects = false
                    api.request("openUrl", JsonObject(mapOf("url" to JsonPrimitive(signIn.getHeaderField("Location")))).toString())
                    val (code, body) = get(url)
                    assertEquals(200, code)
                    assertTrue(body.contains("\"path\":\"/plugin-repository/files/plugin.zip\""), body)
                    assertTrue(body.contains("\"authorization\":\"Bearer access-"), body)

                    assertEquals(406, get("http://127.0.0.1:${proxy.port}/plugins/unknown/files/plugin.zip").first)

                    // The third argument supplies the token, and here it always throws, so the
                    // proxy answers 503 instead of forwarding.
                    proxy.servlet.handlers.add(PluginRepositoryHandler("broken", "http://127.0.0.1:${standIn.port}/plugin-repository", { error("no token") }))
                    assertEquals(503, get(proxy.urlOf(proxy.servlet.handlers.last()) + "/files/plugin.zip").first)
                }
            }
        }
    }
}
