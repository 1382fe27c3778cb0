package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.StandInServer

class IdeNotificationTest {
    private class Recorder : ApplicationManager {
        val done = CompletableDeferred<String>()
        override suspend fun updateApplication(applicationType: String, channelId: String) { done.complete("update $applicationType $channelId") }
        override suspend fun activateApplication(applicationType: String, channelId: String, projectPath: String?) {
            done.complete("activate $applicationType $channelId")
        }
    }

    @Test
    fun theIdesAnswerStartsTheUpdateOrTheRestartAfterItsPidEnds() = runBlocking {
        StandInServer(0).use { standIn ->
            System.setProperty("server.url", "http://127.0.0.1:${standIn.port}")
            try {
                val channel = LocalChannel(false, File("apps/sample-editor/ch-0"), "sample-editor", "ch-0", false)
                val local = LocalFeedItem.localApplication(RemoteFeedItem(productCode = "sample-editor", build = "1.0.0"), "d", "d", channel)
                val newer = RemoteFeedItem(productCode = "sample-editor", build = "1.0.1")

                standIn.ide.answer = "update"
                val updates = Recorder()
                IdeUpdateAvailableNotification(updates, local, InstallItem(channel, newer, null)).doSendNotificationAndWait()
                assertEquals("update sample-editor ch-0", withTimeout(5000) { updates.done.await() })

                val ended = ProcessBuilder("true").start().also { it.waitFor() }
                standIn.ide.answer = "restart"
                standIn.ide.pid = ended.pid()
                val restarts = Recorder()
                IdeRestartAvailableNotification(restarts, local, newer).doSendNotificationAndWait()
                assertEquals("activate sample-editor ch-0", withTimeout(5000) { restarts.done.await() })
                assertEquals(listOf("update", "restart"), standIn.ide.notifications.map { it.substringBefore(' ') })
            } finally {
                System.clearProperty("server.url")
            }
        }
    }
}
