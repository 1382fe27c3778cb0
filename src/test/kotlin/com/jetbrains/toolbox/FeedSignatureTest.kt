package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tukaani.xz.XZInputStream
import stubs.StandInServer
import unnamed.UIApiConnector
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FeedSignatureTest {
    @Test
    fun `a feed served by the stand-in downloads and verifies, a tampered one is refused`() {
        System.setProperty("user.home", Files.createTempDirectory("feed-home").toString())
        StandInServer(0).use { server ->
            System.setProperty("server.url", "http://127.0.0.1:${server.port}")
            val settings = SettingsManagerImpl(UIApiConnector())
            val session = DownloadManagerImpl(settings).createSession()
            val url = "https://services.invalid/feeds/v1/main.feed"
            val (result, data) = runBlocking { session.getAsync(url, null, 1 shl 20, null) }
            assertIs<DownloadResult.Downloaded>(result)
            val json = XZInputStream(SignatureManager().verify(data).inputStream()).readAllBytes().decodeToString()
            assertTrue(json.contains("\"sample-editor\""))

            server.tamper = true
            val (_, tampered) = runBlocking { session.getAsync(url, null, 1 shl 20, null) }
            assertFails { SignatureManager().verify(tampered) }
        }
    }
}
