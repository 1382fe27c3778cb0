/*
 * Checks what installs report: the statistics event log must hold one succeeded and one failed
 * install, and, only where a session bus exists, the launcher-entry Update signals must carry the
 * update count and end with the progress hidden. dbus-monitor writes the signals to a temporary
 * file while the services run, and the file is read after they finish.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class NotificationsTest {
    @Test
    fun `the launcher badge gets the updates count and the progress, a failed install is counted as failed`() {
        // The launcher-entry signals are watched on the session bus where there is one (.ci/run starts one).
        val signals = File.createTempFile("signals", ".txt")
        // Without a session bus address no monitor starts and the signal checks at the end are
        // skipped; the one-second sleep gives dbus-monitor time to subscribe first.
        val monitor = System.getenv("DBUS_SESSION_BUS_ADDRESS")?.let {
            ProcessBuilder("dbus-monitor", "--session", "type='signal',member='Update'").redirectOutput(signals).start()
                .also { Thread.sleep(1000) }
        }
        withJoinedServices { api, server, _ ->
            api.request("updateSettings", """{"settings":{"statistics":{"enabled":true}}}""")
            api.request("refresh", "{}")
            api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
            // From here on packages fail their checksum, so the sample-notes install fails.
            server.corrupt = true
            api.request("install", """{"applicationType":"sample-notes"}""")

            val statistics = ToolboxEntry.applicationManagers!!.single()!!.statistics!!
            // The log file is read only after this forced dump, so the events are in it.
            runBlocking { statistics.forcedDumpJBAnalytics() }
            val install = File(statistics.eventLogPath).readLines().filter { it.contains("\"install\"") }
            assertTrue(install.any { it.contains("sample-editor") && it.contains(TOOL_ACTION_SUCCEEDED) }, "$install")
            assertTrue(install.any { it.contains("sample-notes") && it.contains(TOOL_ACTION_FAILED) }, "$install")
        }
        if (monitor != null) {
            // The half second lets the last signals reach the file before the monitor stops.
            Thread.sleep(500)
            monitor.destroy()
            val seen = signals.readText()
            assertTrue(seen.contains("string \"count\"") && seen.contains("int64 1"), seen)
            // The last progress-visible value must be false; the spacing matches the way
            // dbus-monitor prints a variant.
            assertTrue(seen.substringAfterLast("\"progress-visible\"").trim().startsWith("variant             boolean false"), seen)
        }
    }
}
