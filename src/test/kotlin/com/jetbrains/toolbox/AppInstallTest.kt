/*
 * Checks two start-up paths: the Windows manager's argument list for its copy, and that creating
 * the services with --wait-for-pid returns only after that process has ended.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.cef.createToolboxServices
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class AppInstallTest {
    @Test
    fun `the Windows install starts its copy without the install flag`() {
        val manager = OSIntegrationManagerWindows(CommandLine(arrayOf("--install", "--minimize")), logsDirectory)
        assertEquals(listOf("--integrate", "--minimize"), manager.copyArguments(true))
    }

    @Test
    fun `a start with --wait-for-pid goes on only after that process ends`() {
        System.setProperty("user.home", Files.createTempDirectory("wait-home").toString())
        // A five-second sleep gives a live pid; if the services returned before it ended, isAlive
        // would still be true.
        val sleep = ProcessBuilder("sleep", "5").start()
        CommandLine(arrayOf("--wait-for-pid", sleep.pid().toString())).createToolboxServices()
        assertFalse(sleep.isAlive)
    }
}
