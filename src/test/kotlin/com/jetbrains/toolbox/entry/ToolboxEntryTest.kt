/*
 * Runs the host's main class twice as separate JVMs that share one temporary home and one
 * StandInServer. The first is driven through stdin, one request per line, while a reader thread
 * queues its stdout for request() to scan. The second gets a link and must exit printing nothing,
 * after which the first must report that link as a message event. The log must name the token
 * variable but hold its value nowhere.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import stubs.StandInServer

class ToolboxEntryTest {
    /** Starts the program (the example host) in its own process on [home], with a secret-looking variable. */
    private fun start(home: File, port: Int, vararg args: String): Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=$home", "-Dserver.url=http://127.0.0.1:$port",
        "-cp", System.getProperty("java.class.path"), "example.HostKt", *args,
    ).redirectError(ProcessBuilder.Redirect.DISCARD).apply { environment()["SAMPLE_API_TOKEN"] = "s3cret-value" }.start()

    @Test
    fun `a second start hands its link to the first, secrets stay out of the log, --debug shows the log on the console`() {
        val home = Files.createTempDirectory("entry-home").toFile()
        StandInServer(0).use { server ->
            val first = start(home, server.port, "--debug")
            val console = LinkedBlockingQueue<String>()
            // Reading stdout on its own thread keeps the child from blocking on a full pipe, and
            // the queue lets request() wait with a timeout.
            val reader = thread { first.inputStream.bufferedReader().forEachLine(console::add) }
            val seen = ArrayList<String>()
            fun request(method: String): String {
                first.outputStream.write("$method {}\n".toByteArray()); first.outputStream.flush()
                while (true) {
                    // Non-JSON lines, such as debug log output, are kept in seen and skipped, so
                    // the first line starting with { or [ is taken as the answer.
                    val line = console.poll(60, TimeUnit.SECONDS) ?: error("No answer to $method")
                    seen += line
                    if (line.startsWith("{") || line.startsWith("[")) return line
                }
            }
            try {
                request("settings")
                val second = start(home, server.port, "devtools://open")
                assertEquals("", second.inputStream.readBytes().decodeToString())
                second.waitFor()
                var events = ""
                // Polls up to 50 times, 100 ms apart (about five seconds), because the message may
                // show up in the first process's events only after a delay.
                for (i in 1..50) { events = request("events"); if ("\"message\"" in events) break; Thread.sleep(100) }
                assertTrue("""{"event":"message","data":"devtools://open"}""" in events, events)
            } finally {
                // Closing stdin gives the first process end of input. destroy covers a process
                // still running after 30 seconds, and drainTo keeps the lines read after the last
                // request.
                first.outputStream.close()
                first.waitFor(30, TimeUnit.SECONDS)
                first.destroy()
                reader.join(5000)
                console.drainTo(seen)
            }
            assertTrue(seen.any { Regex(" DEBUG +\\[").containsMatchIn(it) }, "no debug lines on the console")
            val log = File(home, ".local/share/devtools/logs/devtools.log").readText()
            assertTrue("SAMPLE_API_TOKEN" in log)
            assertFalse("s3cret-value" in log || seen.any { "s3cret-value" in it })
        }
    }
}
