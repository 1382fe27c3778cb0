/*
 * Checks Processes and stream reading: a waited run returns stdout and stderr together and throws
 * ResultException carrying the output on a non-zero exit, a forked run writes each stream to a log
 * file, and readAvailableByteBuffer returns NOT_AVAILABLE at once while a process has printed
 * nothing. The commands run through /bin/sh, so these tests need a Unix shell.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ReadResult
import com.jetbrains.toolbox.processes.readAvailableByteBuffer
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ProcessesTest {
    private val sh = File("/bin/sh")

    @Test
    fun executeProcessAndWaitReturnsOutputAndFailsOnNonZeroExit() {
        // Both streams come back as one string.
        assertEquals("out\nerr\n", Processes.executeProcessAndWait(sh, listOf("-c", "echo out; echo err >&2")))
        // Exit code 3 makes it throw, and the message still carries what the command printed.
        val e = assertFailsWith<ResultException> { Processes.executeProcessAndWait(sh, listOf("-c", "echo broken; exit 3")) }
        assertTrue("broken" in e.message.orEmpty(), e.message)
    }

    @Test
    fun forkProcessNoWaitWritesOutputIntoLogs() {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        Processes.forkProcessNoWait(sh, listOf("-c", "echo to-out; echo to-err >&2"))
        // Each stream goes to its own log file; sorting makes the check independent of the order
        // of the files.
        val logs = logsDirectory.listFiles()!!.map { it.readText() }
        assertEquals(listOf("to-err\n", "to-out\n"), logs.filter { it.startsWith("to-") }.sorted())
        // A bare program name without a path also runs; its log may appear later, so waitFor polls
        // for up to ten seconds.
        Processes.forkProcessNoWait(File("sh"), listOf("-c", "echo bare"))
        assertTrue(waitFor { logsDirectory.listFiles()!!.any { it.readText() == "bare\n" } })
    }

    @Test
    fun `reading what is available of a running program's output does not wait for it`() {
        // sleep prints nothing, so no byte ever becomes available.
        val process = ProcessBuilder("sleep", "30").start()
        try {
            val started = System.nanoTime()
            assertEquals(ReadResult.NOT_AVAILABLE, process.inputStream.readAvailableByteBuffer(ByteBuffer.allocate(16)))
            // Five seconds in nanoseconds bound the call, while a blocking read would last until
            // sleep ends after thirty.
            assertTrue(System.nanoTime() - started < 5_000_000_000)
        } finally {
            process.destroy()
        }
    }
}
