/*
 * Describes, as serializable data, the platforms and package formats of builds and one build's
 * package entry. The entry maps the JSON keys os and command onto differently named properties and
 * encodes back to a JSON object through the shared jsonx format.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The platform of a package or a patch. */
@Serializable
enum class RemoteOs {
    @SerialName("windows") Windows,
    @SerialName("linux") Linux,
    @SerialName("mac") MacOs,
}

/** How a build is packaged. */
@Serializable
enum class ApplicationPackageType { Copy, Dmg, TarGz, Zip, Nsis, AppImage, Run }

/** How a build is packaged and run: its platform and type, the download, the command under the install folder and its arguments. */
@Serializable
data class ApplicationPackage(
    @SerialName("os") val platform: RemoteOs,
    val type: ApplicationPackageType,
    val size: Long = 0,
    val url: String = "",
    @SerialName("command") val executablePath: String = "",
    val arguments: List<String> = emptyList(),
    val stripDirectories: Int = 0,
    val lookingAppUnderInstallDir: Boolean = false,
    val requirements: JsonObject? = null,
) {
    /**
     * command is simply executablePath under another name, the same name the field has in JSON.
     */
    val command: String get() = executablePath

    /**
     * Encodes with jsonx, whose encodeDefaults writes every field, even one still at its default.
     */
    fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this).jsonObject
}
