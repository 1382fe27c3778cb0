package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.json
import com.jetbrains.toolbox.text
import com.jetbrains.toolbox.waitFor
import com.jetbrains.toolbox.withJoinedServices
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class IdeNotificationTest {
    @Test
    fun `after a feed change a running tool is told of its update and the channel updates on its answer`() =
        // the served feeds are refused at the start, so the catalogue is the bundled one until the refresh below changes it
        withJoinedServices({ _, server -> server.tamper = true }) { api, server, home ->
            waitFor { "sample-editor" in api.request("model", "{}") }
            api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
            // The sleep process has the installed build as its working folder. The finally block
            // destroys it, so it cannot outlive the test.
            val tool = ProcessBuilder("sleep", "60").directory(File(home, ".local/share/devtools/apps/sample-editor/ch-0/1.0.0")).start()
            try {
                server.tamper = false
                server.ide.answer = "update"
                api.request("refresh", "{}")
                assertTrue(waitFor { api.json("model").jsonObject["online"]!!.jsonArray.single().text("item", "build") == "1.0.1" })
                assertEquals(listOf("update"), server.ide.notifications.map { it.substringBefore(' ') })
            } finally {
                tool.destroy()
            }
        }
}
