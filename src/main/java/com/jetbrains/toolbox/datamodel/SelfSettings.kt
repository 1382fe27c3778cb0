/*
 * Holds the app's settings tree as mutable serializable classes, which are read with parser and
 * written back with diskWriter. Nested groups cover shell scripts, self-update, statistics, tool
 * ordering and the enterprise server.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The app's own settings, kept in one JSON file under the app data. */
@Serializable
data class SelfSettings(
    var install_location: String? = null,
    var shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    var update: UpdateSettings = UpdateSettings(),
    var statistics: StatisticsSettings = StatisticsSettings(),
    var runOnStartup: Boolean = true,
    var tools: ToolsSettings = ToolsSettings(),
    var enterprise: EnterpriseSettings? = null,
) {
    /** The place of a tool in the user's ordering; tools not ordered come after, with the same index. */
    fun getOrderingIndex(applicationType: String, channelId: String): Int {
        // Matches on both application type and channel. With an empty ordering every tool gets
        // Int.MAX_VALUE, so they all tie.
        val index = tools.ordering.indexOfFirst { it.applicationType == applicationType && it.channelId == channelId }
        return if (index < 0) Int.MAX_VALUE else index
    }

    companion object {
        /**
         * Reads tolerantly: keys this model lacks are skipped, and lenient mode accepts loosely
         * quoted values, so a file with extra or hand-edited entries still loads.
         */
        val parser: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Writes indented JSON and includes fields left at their defaults, so the file always
         * lists every setting.
         */
        val diskWriter: Json = Json {
            prettyPrint = true
            encodeDefaults = true
        }
    }
}

@Serializable
data class ShellScriptsSettings(var location: String? = null)

@Serializable
data class StatisticsSettings(var enabled: Boolean = false)

@Serializable
data class ToolsSettings(
    var restartDockWhenUpdated: Boolean = false,
    var ordering: List<ToolOrder> = emptyList(),
)

@Serializable
data class ToolOrder(val applicationType: String, val channelId: String)

@Serializable
data class EnterpriseSettings(var auth: EnterpriseAuthSettings? = null)

@Serializable
data class EnterpriseAuthSettings(var baseUrl: String? = null)

/** The app's self-update settings. */
@Serializable
data class UpdateSettings(
    var installAutomatically: Boolean = true,
    var filter: UpdateFilter = UpdateFilter(""),
)

/** The update filter of a tool channel or of the app itself. */
@Serializable
data class UpdateFilter(
    val applicationType: String,
    val quality: ApplicationQuality = ApplicationQuality.default,
)
