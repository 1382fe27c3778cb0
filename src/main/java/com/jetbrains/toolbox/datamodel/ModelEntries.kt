/*
 * Defines the serializable data kept per tool channel (settings and install history) and the
 * models sent to the UI for installed and installable tools. Feed items are reduced to display
 * fields through the fromFeedItem factories, and ToolSettingsModelJson renames the IDE platform
 * section while a local entry's settings panel is encoded. A local entry's progress is @Transient
 * and never reaches the JSON.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.settings_intellij_platform
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonObject

/** A tool channel's settings file: update filter, pin, skipped builds, name, ordering, auto-update, shell script, run as administrator. */
@Serializable
data class ChannelSettings(
    var filter: UpdateFilter = UpdateFilter(""),
    var majorVersion: ApplicationMajorVersion? = null,
    var skipped: List<String> = emptyList(),
    var ordering: List<ChannelOrdering>? = null,
    var customName: String? = null,
    var installAutomatically: Boolean? = null,
    var shellScript: String? = null,
    var runAsAdmin: Boolean = false,
)

/** One entry of a channel's open-with ordering. */
@Serializable
data class ChannelOrdering(val path: String)

/** The kind of a history entry. */
@Serializable
enum class HistoryAction { Install, Update, Rollback, Downgrade }

/** One install, update or rollback step of a channel. */
@Serializable
data class InstallationHistoryEntry(val action: HistoryAction, val item: RemoteFeedItem, val timestamp: String)

/** A channel's history file. */
@Serializable
class InstallationHistory(val history: MutableList<InstallationHistoryEntry> = mutableListOf())

/** The product description an installation ships (`product-info.json`). */
@Serializable
data class ProductInfo(
    val version: String,
    val buildNumber: String,
    val productCode: String,
    val svgIconPath: String? = null,
)

/**
 * LicenseInfo defaults to UNKNOWN, so a document without a state decodes to it.
 */
@Serializable
enum class LicenseState { UNKNOWN, NO_LICENSE, NOT_REQUIRED, IS_FALLBACK, EXPIRED }

/** Licence details of a tool for the UI. */
@Serializable
data class LicenseInfo(val state: LicenseState = LicenseState.UNKNOWN)

/** An install or update candidate with the bytes it would download. */
@Serializable
data class InstallItemInfo(val item: RemoteFeedItem, val downloadSize: Long)

/**
 * One skipped build by version and build number; a local entry lists them in skippedUpdates.
 */
@Serializable
data class SkippedUpdateInfo(val version: String, val build: String)

/** The display fields of a feed item. */
@Serializable
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val version: String,
    val build: String,
    val vendor: String,
    val iconUrl: String,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val whatsNew: String?,
) {
    companion object {
        /**
         * Copies the display fields one to one, except name, which takes the item's
         * presentableFullName.
         */
        fun fromFeedItem(item: RemoteFeedItem) = ApplicationManagerModelRemoteFeedItem(
            item.applicationType, item.presentableFullName, item.version, item.build, item.vendor, item.iconUrl,
            item.quality, item.majorVersion, item.whatsNew,
        )
    }
}

/** One build the UI can open (run) for an entry. */
@Serializable
data class ToolOpenItem(
    val key: String,
    val hasUpdate: Boolean,
    val channelId: String,
    val installDir: String,
    val feedItem: FeedItem,
) {
    /**
     * Only a feed item's type, build and version, without the rest of RemoteFeedItem.
     */
    @Serializable
    data class FeedItem(val applicationType: String, val build: String, val version: String)

    companion object {
        /**
         * Builds only the nested FeedItem; a ToolOpenItem still needs its key, update flag,
         * channel and install folder.
         */
        fun fromFeedItem(item: RemoteFeedItem) = FeedItem(item.applicationType, item.build, item.version)
    }
}

@Serializable
data class CustomNamesModel(val names: List<String>)

/**
 * The shell-script section of the panel; folder, defaultName and name may each be null.
 */
@Serializable
data class ShellScriptsModel(
    val available: Boolean,
    val enabled: Boolean,
    val folder: String?,
    val defaultName: String?,
    val name: String?,
    val otherUsages: List<String>,
)

/** A tool's settings panel, filled section by section. */
@Serializable
data class ToolSettingsModel(
    var customNames: CustomNamesModel? = null,
    var shellScripts: ShellScriptsModel? = null,
    var resharper: JsonObject? = null,
    var idePlatform: JsonObject? = null,
)

/** Writes a [ToolSettingsModel] with its IDE platform section under the section's own name. */
object ToolSettingsModelJson : JsonTransformingSerializer<ToolSettingsModel>(ToolSettingsModel.serializer()) {
    override fun transformSerialize(element: JsonElement): JsonElement {
        // With no idePlatform key, the encoded object is returned unchanged.
        val section = element.jsonObject["idePlatform"] ?: return element
        // Minus then plus on the map drops idePlatform and appends its value under
        // settings_intellij_platform as the last key; the other keys keep their order.
        return JsonObject(element.jsonObject - "idePlatform" + (settings_intellij_platform to section))
    }
}

/** A quality level as the UI shows it. */
@Serializable
data class QualityModel(val name: String, val order: Int)

/**
 * Copies name and order unchanged: Release with order 1 becomes a QualityModel of Release and 1.
 */
fun toModel(q: ApplicationQuality): QualityModel = QualityModel(q.name, q.order)

/**
 * One quality level of a tool's update filter, carrying both its UI model and the quality itself,
 * plus channel settings that may be null.
 */
@Serializable
data class ToolUpdateQualityLevel(val active: Boolean, val model: QualityModel, val quality: ApplicationQuality, val content: ChannelSettings?)

/**
 * The quality part of the filter: a quality that may be null, and every level offered.
 */
@Serializable
data class ToolUpdateQuality(val quality: ApplicationQuality?, val levels: List<ToolUpdateQualityLevel>)

/**
 * The version part of the filter, with channel settings that may be null.
 */
@Serializable
data class ToolUpdateVersion(val active: Boolean, val content: ChannelSettings?)

/**
 * Joins the quality and version parts; a local entry model holds it as updateFilter.
 */
@Serializable
data class ToolUpdateFilter(val quality: ToolUpdateQuality, val version: ToolUpdateVersion)

/** One installed or detected tool as the UI shows it. */
@Serializable
data class ApplicationManagerModelLocalEntryModel(
    val item: ApplicationManagerModelRemoteFeedItem,
    val installed: Boolean,
    @Transient val progress: ActionProgress? = null,
    val presentablePath: String,
    val installDir: String,
    val isDetected: Boolean,
    val isLegacy: Boolean,
    @Serializable(with = ToolSettingsModelJson::class) val settingsModel: ToolSettingsModel,
    val qualityDiffers: Boolean,
    val canBeUninstalled: Boolean,
    val promoteUninstall: Boolean,
    val settings: ChannelSettings?,
    val channelId: String,
    val license: LicenseInfo,
    val instantRollback: InstallItemInfo?,
    val defaultUpdate: InstallItemInfo?,
    val skippedUpdate: InstallItemInfo?,
    val downgrade: RemoteFeedItem?,
    val skippedUpdates: List<SkippedUpdateInfo>,
    val updateFilter: ToolUpdateFilter,
    val openItem: ToolOpenItem?,
    val openItems: List<ToolOpenItem>,
    val skippedOpenItems: Map<String, ToolOpenItem>,
)

/** One installable tool as the UI shows it. */
@Serializable
data class ApplicationManagerModelRemoteEntryModel(
    val item: ApplicationManagerModelRemoteFeedItem,
    val installing: Boolean,
    val isOnline: Boolean,
    val name: String?,
    val items: List<RemoteFeedItem>,
    val installedBuilds: List<String>,
    val openItem: ToolOpenItem.FeedItem,
    val license: LicenseInfo,
)
