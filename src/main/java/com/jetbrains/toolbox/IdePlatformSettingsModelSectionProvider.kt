/*
 * Builds and applies the IDE section of a tool's settings model from the channel's VM options
 * file. generateModelSettingsSection reads the file and takes the last -Xmx option and the config
 * and system path options. It fills the section with the current memory, the default memory, a
 * combined data location and a cleared reset flag. applyModelSettingsSection reads the section
 * back and, through editVmOptions, rewrites only the options it names; a reset overrides the given
 * values. Both methods rely on the option prefixes in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The IDE section of an installed tool with IDE platform info: its memory (`-Xmx`) and data location (the folder of
 * its config and system paths), kept in the channel's VM options file, and a reset to the defaults.
 */
class IdePlatformSettingsModelSectionProvider : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // Detected tools and tools without IDE platform info get no section, and the model field
        // is left as it was.
        if (!item.isInstalled || item.feedItem.intelliJPlatform == null) return
        val options = VmOptionsEditor.readVmOptions(getChannelVmOptionsPath(item)).options
        // The last matching line counts: -Xmx512m followed by -Xmx4g gives "4g", and no match
        // gives null.
        fun option(prefix: String) = options.lastOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
        model.idePlatform = JsonObject(mapOf(
            model_xmx to JsonPrimitive(option(XMX) ?: DEFAULT_XMX),
            model_default_xmx to JsonPrimitive(DEFAULT_XMX),
            model_data_location to JsonPrimitive(getCommonDataFolder(option(CONFIG_PATH), option(SYSTEM_PATH))),
            model_reset_to_defaults to JsonPrimitive(false),
        ))
    }

    /** Writes the section given in [model] (only what it names) into the channel's VM options file. */
    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val section = model.idePlatform ?: return
        if (item.feedItem.intelliJPlatform == null) return
        val reset = section[model_reset_to_defaults]?.jsonPrimitive?.booleanOrNull == true
        // A reset writes the default memory and an empty location, which removes both path
        // options. A field missing from the section is null and leaves its options untouched.
        val xmx = if (reset) DEFAULT_XMX else section[model_xmx]?.jsonPrimitive?.contentOrNull
        val location = if (reset) "" else section[model_data_location]?.jsonPrimitive?.contentOrNull
        editVmOptions(getChannelVmOptionsPath(item)) { editor ->
            val options = editor.options
            if (xmx != null) {
                // Old -Xmx lines are removed first, so exactly one remains.
                options.removeAll { it.startsWith(XMX) }
                options.add(XMX + xmx)
            }
            if (location != null) {
                options.removeAll { it.startsWith(CONFIG_PATH) || it.startsWith(SYSTEM_PATH) }
                // A blank location only removes the path options and writes none.
                if (location.isNotBlank()) {
                    val (config, system) = getDataFolderPaths(location)
                    options.add(CONFIG_PATH + config)
                    options.add(SYSTEM_PATH + system)
                }
            }
        }
    }

    private companion object {
        const val XMX = "-Xmx"
        const val DEFAULT_XMX = "2048m"
        const val CONFIG_PATH = "-Dide.config.path="
        const val SYSTEM_PATH = "-Dide.system.path="
    }
}
