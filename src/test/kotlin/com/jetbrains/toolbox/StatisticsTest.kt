/*
 * Checks statistics end to end: with statistics on, an install event goes through a forced dump
 * into the event log as one JSON line and also reaches a local StatisticsReceiver over HTTP; after
 * statistics are switched off a second event writes nothing. A second test checks that accepting
 * the privacy policy is stored through StorageManagerImpl. The home is set when the test instance
 * is created and is restored and deleted after each test.
 */
package com.jetbrains.toolbox

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StatisticsReceiver
import unnamed.UIApiConnector
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StatisticsTest {
    private val savedHome = System.getProperty("user.home")
    /**
     * Set while the instance is constructed, so it is in place before either test body runs.
     */
    private val home = createTempDirectory("statistics").toFile().also { System.setProperty("user.home", it.path) }

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", savedHome)
        home.deleteRecursively()
    }

    @Test
    fun installEventReachesTheEventLogOnlyWhenStatisticsAreOn() {
        // Port 0 picks a free port; server.url is then pointed at it so the events reach the
        // receiver.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val receiver = StatisticsReceiver().also { it.register(server) }
        server.start()
        System.setProperty("server.url", "http://127.0.0.1:${server.address.port}")
        try {
            val settings = SettingsManagerImpl(UIApiConnector())
            runBlocking { settings.updateSettings { it.statistics.enabled = true } }
            val log = File(home, "events.log")
            // Analytics gets the enabled flag as it stands after the update, and the log file it
            // writes to.
            val analytics = EventLogAnalytics(settings.settings.statistics.enabled, "user", "device", log)
            // Events pass through this manager on their way to analytics.
            val statistics = StatisticsManagerImpl(OSIntegrationManagerImpl.create(CommandLine(emptyArray()), logsDirectory), settings, StorageManagerImpl(), analytics)

            statistics.event_InstallTool("finished", "1", "tool-a", "1.0")
            runBlocking { statistics.forcedDumpJBAnalytics() }
            // single: one event gives exactly one line in the log.
            val event = Json.parseToJsonElement(log.readLines().single()).jsonObject
            assertEquals("install", event["event"]?.jsonPrimitive?.content)
            assertTrue(JsonPrimitive("tool-a") in event["data"]!!.jsonObject.values)
            // The receiver got the same event that the log holds.
            assertEquals(listOf(event), receiver.events)

            // Analytics was built with true, so an event that is still left out afterwards shows
            // the off setting takes effect through the manager.
            runBlocking { settings.updateSettings { it.statistics.enabled = false } }
            statistics.event_InstallTool("finished", "2", "tool-b", "1.0")
            runBlocking { statistics.forcedDumpJBAnalytics() }
            // Still one line: the tool-b event was not written.
            assertEquals(1, log.readLines().size)
        } finally {
            // Clearing server.url keeps later tests from sending to a server that is stopped.
            System.clearProperty("server.url")
            server.stop(0)
        }
    }

    @Test
    fun acceptingThePolicyStoresItsVersion() {
        // The preferences root moves into the temporary home, so the test starts with nothing
        // accepted.
        System.setProperty("java.util.prefs.userRoot", File(home, "prefs").path)
        val policy = JBPrivacyPolicyImpl(StorageManagerImpl())
        assertFalse(policy.isAccepted())
        runBlocking { policy.accept(true) }
        assertTrue(policy.isAccepted())
        // A new StorageManagerImpl reads the stored values back.
        val storage = StorageManagerImpl().storage
        assertTrue(storage.privacyPolicyAccepted)
        // 1.0 is the version that accept stored.
        assertEquals("1.0", storage.privacyPolicyVersion)
    }
}
