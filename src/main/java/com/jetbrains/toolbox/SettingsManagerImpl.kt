/*
 * Persists the app's settings as JSON under the app data and serves them to the UI. Both
 * updateSettings variants go through change, which compares, saves and swaps the settings under a
 * Mutex. It then fires settingsChanged with the old and new value outside the lock. Working copies
 * come from a JSON round trip, so callers never edit the live object, and the two modal methods
 * only forward messages to the UI connector.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import unnamed.UIApiConnector
import java.io.File
import java.nio.file.StandardCopyOption
import java.nio.file.Files

/** Keeps the app's settings in a JSON file under the app data and signals each change. */
class SettingsManagerImpl(private val uiApi: UIApiConnector) : SettingsManager {
    private val file: File = StandardPaths.appLocalDataLocationFile / SETTINGS_FILE
    private val changed = Signal<Pair<SelfSettings, SelfSettings>>()
    private val lock = Mutex()

    /**
     * Assigned only inside change's lock; volatile so that readers on other threads see the latest
     * swap.
     */
    @Volatile
    override var settings: SelfSettings = load()
        private set

    override val settingsChanged: Slot<Pair<SelfSettings, SelfSettings>> = changed.slot

    /** The scripts folder of the settings, or the default one under the app data. */
    val shellLinksFolderOrDefault: String?
        get() = settings.getShellLinksFolder() ?: (StandardPaths.appLocalDataLocationFile / SCRIPTS_DIR).path

    /** Applies [block] to a copy of the settings, saves it and signals the change. */
    suspend fun updateSettings(block: (SelfSettings) -> Unit) = change { copyOf(it).also(block) }

    /** Replaces the settings with the UI's settings object; a malformed one throws and changes nothing. */
    suspend fun updateSettings(json: JsonElement) {
        // Decoding happens before any change, so a malformed object throws and leaves the settings
        // untouched.
        val newSettings = SelfSettings.parser.decodeFromJsonElement(SelfSettings.serializer(), json)
        // Writes the getter's install folder back into the new settings before change compares
        // them.
        newSettings.setApplicationInstallDirectory(newSettings.getApplicationInstallDirectory())
        change { newSettings }
    }

    /** The settings for the UI, with the folders in use filled in. */
    fun settingsJSON(): JsonElement {
        // The folders in use are filled into a copy, so the live settings stay as they are.
        val shown = copyOf(settings)
        shown.install_location = settings.getApplicationInstallDirectory()
        shown.shellScripts.location = shellLinksFolderOrDefault
        return SelfSettings.diskWriter.encodeToJsonElement(SelfSettings.serializer(), shown)
    }

    fun modalActionProgress(message: String) {
        uiApi.send("modalActionProgress", JsonPrimitive(message))
    }

    fun modalActionFinished() {
        uiApi.send("modalActionFinished")
    }

    private suspend fun change(transform: (SelfSettings) -> SelfSettings) {
        // The Mutex serialises concurrent updates, so no update is lost between the read and the
        // swap.
        val (oldSettings, newSettings) = lock.withLock {
            val oldSettings = settings
            val newSettings = transform(oldSettings)
            // An equal result stops here: nothing is saved and nothing is signalled.
            if (newSettings == oldSettings) return
            // Saving before the swap means a failed write throws and keeps the old settings in
            // place.
            save(newSettings)
            settings = newSettings
            oldSettings to newSettings
        }
        Logger.info("Settings changed")
        // Listeners run after the lock is released; the Mutex is not reentrant, so a listener that
        // calls updateSettings would otherwise wait forever.
        changed(oldSettings to newSettings)
    }

    private fun load(): SelfSettings {
        // A missing file gives the defaults, and so does an unreadable one after a warning;
        // neither is written back before the next change.
        if (!file.exists()) return SelfSettings()
        return try {
            SelfSettings.parser.decodeFromString(SelfSettings.serializer(), file.readText())
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read the settings from $file, using the defaults")
            SelfSettings()
        }
    }

    private fun save(newSettings: SelfSettings) {
        file.parentFile.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        // The JSON is written to a .tmp file and then moved over the target atomically, so the
        // file holds either the old content or the new.
        temp.writeText(SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), newSettings))
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * A round trip through the disk encoder and the parser gives an independent copy, so the
     * updateSettings block and settingsJSON edit only that copy.
     */
    private fun copyOf(settings: SelfSettings): SelfSettings =
        SelfSettings.parser.decodeFromString(
            SelfSettings.serializer(),
            SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings)
        )

    private companion object {
        const val SETTINGS_FILE = "settings.json"
        const val SCRIPTS_DIR = "scripts"
    }
}
