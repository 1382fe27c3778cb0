package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.cef.AccountServices
import com.jetbrains.toolbox.interop.cef.ToolboxNativeApi
import kotlinx.coroutines.runBlocking
import stubs.StandInServer
import unnamed.UIApiConnector
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CatalogueTest {
    @Test
    fun `a signed feed from the stand-in loads into entries and patches, a tampered one is refused`() {
        System.setProperty("user.home", Files.createTempDirectory("catalogue-home").toString())
        StandInServer(0).use { server ->
            System.setProperty("server.url", "http://127.0.0.1:${server.port}")
            val settings = SettingsManagerImpl(UIApiConnector())
            val progress = ProgressManagerImpl()
            val downloads = DownloadManagerImpl(settings)
            val jba = AccountServices(ToolboxNativeApi(), settings, downloads, progress).jba
            val remote = RemoteApplications(SignatureManager(), Capabilities(), "tester", jba, progress, settings, downloads)
            assertTrue(runBlocking { remote.updateRemoteFeed() })
            // the Windows and macOS builds and the one whose requirements this machine misses are left out
            val builds = setOf("sample-editor" to "0.9.0", "sample-editor" to "1.0.0", "sample-editor" to "1.0.1", "sample-notes" to "2.0.0",
                "sample-viewer" to "3.0.0", "devtools-app" to "2.0.0", "devtools-app" to "2.1.0")
            assertEquals(builds, remote.getRemoteFeed().map { it.applicationType to it.build }.toSet())
            assertEquals(listOf("1.0.0" to "1.0.1"), remote.getRemotePatches().map { it.buildFrom to it.buildTo })

            server.tamper = true
            assertFailsWith<ResultException> { runBlocking { remote.updateRemoteFeed() } }
            assertEquals(builds, remote.getRemoteFeed().map { it.applicationType to it.build }.toSet())
        }
    }
}
