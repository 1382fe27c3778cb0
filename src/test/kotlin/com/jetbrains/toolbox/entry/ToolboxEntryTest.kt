package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SingleApplicationInstanceController
import com.jetbrains.toolbox.logsDirectory
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ToolboxEntryTest {
    init {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
    }

    @Test
    fun startsWithLogAndHandsMessagesToTheMaster() {
        val api = assertNotNull(ToolboxEntry.startToolbox(arrayOf()))
        assertTrue(api.request("nosuch", "{}").contains("\"error\""))
        val log = logsDirectory.listFiles()!!.single { it.name.endsWith(".log") }.readText()
        assertTrue("Services created" in log, log)

        val master = SingleApplicationInstanceController("test")
        val second = SingleApplicationInstanceController("test")
        val received = ArrayList<String>()
        master.onMessage = { received += it }
        assertTrue(master.isMasterInstance())
        assertFalse(second.isMasterInstance())
        assertTrue(second.sendMessageToMasterInstance("devtools://open"))
        master.checkForMessage()
        assertEquals(listOf("devtools://open"), received)
    }
}
