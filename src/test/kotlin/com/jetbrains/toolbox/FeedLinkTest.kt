package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.cef.AccountServices
import com.jetbrains.toolbox.interop.cef.FeedLinkServices
import com.jetbrains.toolbox.interop.cef.ToolboxNativeApi
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.StandInServer
import unnamed.UIApiConnector

class FeedLinkTest {
    @Test
    fun `a feed link proposes its single item`() {
        System.setProperty("user.home", Files.createTempDirectory("feedlink-home").toString())
        StandInServer(0).use { server ->
            System.setProperty("server.url", "http://127.0.0.1:${server.port}")
            val uiApi = UIApiConnector()
            val settings = SettingsManagerImpl(uiApi)
            val downloads = DownloadManagerImpl(settings)
            val progress = ProgressManagerImpl()
            val api = ToolboxNativeApi()
            val accounts = AccountServices(api, settings, downloads, progress)
            val links = FeedLinkServices(api, uiApi, accounts, downloads, progress, ApplicationManagerImpl(uiApi))
            api.request("openUrl", """{"url":"devtools://feed/install?url=https://services.invalid/feeds/v1/included.feed"}""")
            assertEquals("sample-viewer", links.proposed?.applicationType)
            assertTrue(uiApi.drain().toString().contains("proposeInstall"))
        }
    }
}
