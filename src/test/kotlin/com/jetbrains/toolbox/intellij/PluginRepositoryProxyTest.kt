package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJPlatform
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.StandInServer

class PluginRepositoryProxyTest {
    private fun get(url: String): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        val code = connection.responseCode
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
    }

    @Test
    fun forwardsUnderAHandlersPrefixWithItsHeaderAndRefusesOthers() {
        StandInServer(0).use { standIn ->
            PluginRepositoryServer().use { proxy ->
                val channel = LocalChannel(false, File("apps/sample-editor/ch-0"), "sample-editor", "ch-0", false)
                val feedItem = RemoteFeedItem(productCode = "sample-editor", build = "1.0.0",
                    intelliJPlatform = IntelliJPlatform("SE", pluginRepository = "http://127.0.0.1:${standIn.port}/plugin-repository"))
                val item = LocalFeedItem.localApplication(feedItem, "apps/sample-editor/ch-0/1.0.0", "apps/sample-editor/ch-0/1.0.0", channel)
                proxy.updateHandlers(listOf(item)) { "Bearer token-1" }
                val handler = proxy.servlet.handlers.single()

                val (code, body) = get(proxy.urlOf(handler) + "/files/plugin.zip")
                assertEquals(200, code)
                assertTrue(body.contains("\"path\":\"/plugin-repository/files/plugin.zip\""), body)
                assertTrue(body.contains("\"authorization\":\"Bearer token-1\""), body)

                assertEquals(406, get("http://127.0.0.1:${proxy.port}/plugins/unknown/files/plugin.zip").first)

                proxy.servlet.handlers.add(PluginRepositoryHandler("broken", feedItem.intelliJPlatform!!.pluginRepository!!, { error("no token") }))
                assertEquals(503, get(proxy.urlOf(proxy.servlet.handlers.last()) + "/files/plugin.zip").first)
            }
        }
    }
}
