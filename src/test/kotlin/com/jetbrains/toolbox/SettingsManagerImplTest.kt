/*
 * Checks how SettingsManagerImpl updates its settings: a change is written to disk, read back by a
 * second manager and reported to settingsChanged listeners as an old and new pair, while a JSON
 * update that does not fit the settings types throws and leaves both file and memory as they were.
 * Each test gets its own home, which is restored and deleted afterwards, because the settings file
 * lives under user.home.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import unnamed.UIApiConnector
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SettingsManagerImplTest {
    /**
     * Read when the test instance is created, before setHome replaces it, so restoreHome can put
     * it back.
     */
    private val savedHome = System.getProperty("user.home")
    private lateinit var home: File

    @BeforeTest
    fun setHome() {
        home = Files.createTempDirectory("settings-test").toFile()
        System.setProperty("user.home", home.path)
    }

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", savedHome)
        home.deleteRecursively()
    }

    @Test
    fun `a change is saved, read back by a new manager and signalled with the old and new settings`() {
        val manager = SettingsManagerImpl(UIApiConnector())
        val changes = mutableListOf<Pair<SelfSettings, SelfSettings>>()
        // The listener gets the old and the new settings as one pair.
        manager.settingsChanged { (old, new) -> changes += old to new }

        runBlocking { manager.updateSettings { it.shellScripts.location = "~/bin" } }

        // Exactly one change, with the location going from null to ~/bin.
        assertEquals(listOf<Pair<String?, String?>>(null to "~/bin"),
            changes.map { (old, new) -> old.shellScripts.location to new.shellScripts.location })
        // A new manager reads the saved file and expands ~ to the home, giving <home>/bin.
        assertEquals(File(home, "bin").path, SettingsManagerImpl(UIApiConnector()).shellLinksFolderOrDefault)
    }

    @Test
    fun `a malformed settings object is refused and leaves the file unchanged`() {
        val manager = SettingsManagerImpl(UIApiConnector())
        // A valid change is saved first so the settings file exists and its content can be
        // compared.
        runBlocking { manager.updateSettings { it.statistics.enabled = true } }
        val file = StandardPaths.appLocalDataLocationFile / "settings.json"
        val before = file.readText()

        assertFailsWith<IllegalArgumentException> {
            // "often" is not a boolean, so the update fails with IllegalArgumentException.
            runBlocking { manager.updateSettings(Json.parseToJsonElement("""{"statistics": {"enabled": "often"}}""")) }
        }
        assertEquals(before, file.readText())
        // The settings in memory also keep the earlier true.
        assertEquals(true, manager.settings.statistics.enabled)
    }
}
