/*
 * Models builds on disk and the per-channel update filter, plus small desktop helpers. A
 * LocalFeedItem pairs a RemoteFeedItem with its install folder, its run folder and its
 * LocalChannel. The companion factories set isDetected, which decides whether the build counts as
 * installed and whether it can be uninstalled. LocalApplicationsFilter is read from the channel
 * settings and judges each remote build as accepted, skipped or declined. It is written back into
 * the settings by updateFilterSettingsJSON. The remaining functions turn paths, desktop files, app
 * bundles and executable icons into values the app shows or stores.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView

/** A build folder on disk, without its feed metadata. */
interface LiteLocalFeedItem {
    val applicationDir: File
}

/** One build on disk, installed by this app or detected on the machine. */
data class LocalFeedItem(
    val feedItem: RemoteFeedItem,
    val installDir: String,
    val location: String,
    val channel: LocalChannel,
    val isDetected: Boolean,
    val uninstaller: String? = null,
    val displayName: String? = null,
    val localVersion: String? = null,
) : LiteLocalFeedItem {
    /**
     * The run folder is location, not installDir; for detected builds the two are the same string.
     */
    override val applicationDir: File get() = File(location)
    val channelId: String get() = channel.channelId
    val applicationType: String get() = feedItem.applicationType
    val build: String get() = feedItem.build
    /**
     * Anything not detected was installed by this app, so the two flags are always opposite.
     */
    val isInstalled: Boolean get() = !isDetected
    val runAsAdministrator: Boolean get() = false

    /**
     * The marker file sits in installDir, not in location.
     */
    fun getFeedItemFile(): File = getFeedItemFile(File(installDir))

    /**
     * An empty folder string makes the item invalid even when its feed item is valid.
     */
    fun isValid(): Boolean = feedItem.isValid() && installDir.isNotEmpty() && location.isNotEmpty()

    /**
     * Installed builds can always be removed; detected builds only when the system reported an
     * uninstaller.
     */
    fun canBeUninstalled(): Boolean = !isDetected || uninstaller != null

    /**
     * Canonical paths make /opt/a/../b equal to /opt/b and resolve links; canonicalPath can throw
     * IOException.
     */
    fun isEqualByInstallDir(other: LocalFeedItem): Boolean =
        File(installDir).canonicalPath == File(other.installDir).canonicalPath

    /**
     * Gives the feed item's text followed by " in <installDir>", with " (detected)" appended for
     * detected builds.
     */
    fun toDebugString(): String = "${feedItem.toDebugString()} in $installDir" + if (isDetected) " (detected)" else ""

    fun toDebugMessage(): String = toDebugString()

    companion object {
        /** The marker file next to an installed build: its feed item as JSON. */
        private const val MARKER_FILE = ".feed-item.json"

        fun getFeedItemFile(dir: File): File = File(dir, MARKER_FILE)

        fun getFeedItemFile(dir: String): File = getFeedItemFile(File(dir))

        // Installed builds keep their marker folder (installDir) separate from their run folder
        // (location).
        fun localApplication(feedItem: RemoteFeedItem, installDir: String, location: String, channel: LocalChannel): LocalFeedItem =
            LocalFeedItem(feedItem, installDir, location, channel, false)

        // Decoding through jsonx throws when the JSON does not match RemoteFeedItem.
        fun localApplication(feedItem: JsonObject, installDir: String, location: String, channel: LocalChannel): LocalFeedItem =
            localApplication(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), feedItem), installDir, location, channel)

        // A detected build has no marker folder of its own, so location also serves as installDir.
        fun detectedApplication(
            feedItem: RemoteFeedItem,
            location: String,
            channel: LocalChannel,
            localVersion: String? = null,
            displayName: String? = null,
            uninstaller: String? = null,
        ): LocalFeedItem = LocalFeedItem(feedItem, location, location, channel, true, uninstaller, displayName, localVersion)

        fun detectedApplication(feedItem: JsonObject, location: String, channel: LocalChannel, uninstaller: String?): LocalFeedItem =
            detectedApplication(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), feedItem), location, channel, uninstaller = uninstaller)

        /** Newest build first, then by folder. */
        val compareByVersion: Comparator<LocalFeedItem> =
            Comparator<LocalFeedItem> { a, b -> RemoteFeedItem.compareByVersion.compare(a.feedItem, b.feedItem) }
                .thenBy { it.installDir }
    }
}

/** One tool channel: the folder `apps/<applicationType>/<channelId>/`, or a tool detected on the machine. */
data class LocalChannel(
    val isDetected: Boolean,
    val channelDirectory: File,
    val applicationType: String,
    val channelId: String,
    val isLocalConfigOverride: Boolean,
)

/** A build to install or update to, into a channel or (channel null) a new one, optionally through patches. */
data class InstallItem(val channel: LocalChannel?, val remoteItem: RemoteFeedItem, val patches: InstallPatchSequence?) {
    /**
     * Appends " into <channelDirectory>", or " into a new channel" when channel is null, plus "
     * through patches" when patches are given.
     */
    fun toDebugString(): String =
        remoteItem.toDebugString() + (channel?.let { " into ${it.channelDirectory}" } ?: " into a new channel") +
            (patches?.let { " through patches" } ?: "")
}

/**
 * Compares items in order using data-class equality, so the same items in a different order are
 * not equal.
 */
fun List<LocalFeedItem>.deepEquals(other: List<LocalFeedItem>): Boolean =
    size == other.size && indices.all { this[it] == other[it] }

/** The answer of [LocalApplicationsFilter.accept]. */
enum class AcceptionLevels { ACCEPTED, SKIPPED, DECLINED }

/** The update filter of one channel: quality level, major-version pin, skipped builds, perpetual-licence fallback. */
class LocalApplicationsFilter(
    private val applicationType: String,
    private var quality: ApplicationQuality?,
    private var majorVersion: ApplicationMajorVersion?,
    private val skippedBuilds: Set<String>,
    private var fallbackDate: Instant?,
) {
    /**
     * The copy's quality, pin and fallback can later change without affecting this filter.
     */
    constructor(other: LocalApplicationsFilter) :
        this(other.applicationType, other.quality, other.majorVersion, other.skippedBuilds, other.fallbackDate)

    /**
     * The checks run in order and the first decline wins, so a build is SKIPPED only after it
     * passes the quality, pin and fallback checks.
     */
    fun accept(item: RemoteFeedItem): AcceptionLevels {
        val q = quality
        // A null filter quality accepts every quality. Otherwise an item whose order exceeds the
        // filter's, for example 2 against 1, is declined.
        if (q != null && item.quality.order > q.order) return AcceptionLevels.DECLINED
        val pin = majorVersion
        // When a pin is set, only builds of exactly that major version pass.
        if (pin != null && item.majorVersion != pin) return AcceptionLevels.DECLINED
        val fallback = fallbackDate
        val released = item.majorReleaseDate
        // The fallback instant becomes a calendar date in JETBRAINS_ACCOUNT_TIMEZONE, and only
        // builds whose major release falls on or before that date pass. Builds with no release
        // date are not judged by this check.
        if (fallback != null && released != null && released > LocalDate.from(fallback.atZone(JETBRAINS_ACCOUNT_TIMEZONE))) {
            return AcceptionLevels.DECLINED
        }
        if (item.build in skippedBuilds) return AcceptionLevels.SKIPPED
        return AcceptionLevels.ACCEPTED
    }

    fun quality(): ApplicationQuality? = quality

    fun majorVersion(): ApplicationMajorVersion? = majorVersion

    fun updateQuality(q: ApplicationQuality) {
        quality = q
    }

    fun toggleVersionFilter(v: ApplicationMajorVersion) {
        // Toggling clears a set pin whatever v is, and sets a cleared pin to v.
        majorVersion = if (majorVersion == null) v else null
    }

    fun markAsPerpetaulFallback(date: Instant) {
        fallbackDate = date
    }

    /** The channel settings that hold this filter. */
    fun updateFilterSettingsJSON(s: ChannelSettings): ChannelSettings =
        s.copy(
            filter = UpdateFilter(applicationType, quality ?: ApplicationQuality.default),
            majorVersion = majorVersion,
        )

    companion object {
        /** Throws for a legacy channel (no settings) or an invalid filter. */
        fun fromSettingsJSON(settings: ChannelSettings?): LocalApplicationsFilter {
            requireNotNull(settings) { "no channel settings" }
            val filter = settings.filter
            // require throws IllegalArgumentException, so no partial filter is ever returned. The
            // new filter starts without a fallback date.
            require(filter.quality.isValid) { "invalid update filter" }
            return LocalApplicationsFilter(filter.applicationType, filter.quality, settings.majorVersion, settings.skipped.toSet(), null)
        }

        // A filter built from one build keeps only that build's quality, and only when it is
        // valid. It has no pin, skips or fallback, so it can decline only by quality.
        fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter =
            LocalApplicationsFilter(item.applicationType, item.feedItem.quality.takeIf { it.isValid }, null, emptySet(), null)
    }
}

/** An instant that was set (EPOCH means unset). */
fun isValid(i: Instant): Boolean = i != Instant.EPOCH

/**
 * JvmName keeps this extension apart from the top-level isValid(Instant); on the JVM both would
 * otherwise have the same signature.
 */
@JvmName("isValidInstant")
fun Instant.isValid(): Boolean = isValid(this)

/** A path as the user reads it: the home folder as `~`. */
fun getPresentablePath(path: String): String {
    // Only the home folder itself or paths below it are shortened: with home /home/u, /home/u/x
    // gives ~/x while /home/ux stays as it is.
    val home = StandardPaths.home.absolutePath
    return if (path == home || path.startsWith(home + File.separator)) "~" + path.substring(home.length) else path
}

/** The `key=value` lines of the `[Desktop Entry]` group of a desktop file. */
fun parseDesktopFile(file: File): Map<String, String> {
    val result = LinkedHashMap<String, String>()
    var inEntry = false
    // readLines decodes the file as UTF-8 and throws when the file cannot be read.
    for (raw in file.readLines()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        if (line.startsWith("[")) {
            // Every group header switches the state, so keys in other groups are ignored until
            // [Desktop Entry] appears again.
            inEntry = line == "[Desktop Entry]"
            continue
        }
        if (!inEntry) continue
        val eq = line.indexOf('=')
        // Lines without '=' or with an empty key (index 0) are skipped.
        if (eq <= 0) continue
        // The first value of a repeated key is kept: Name=A followed by Name=B gives A.
        result.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
    }
    return result
}

/** One Visual Studio 2017+ setup instance. */
data class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String,
)

/** A list that grows by appending, for short-lived work lists. */
fun <T> fastMutableListOf(): MutableList<T> = ArrayList()

/** The `.app` bundle inside [dir]; throws when there is none. */
fun getMacAppUnderDirectory(dir: File): File =
    (if (dir.name.endsWith(".app")) dir else dir.listFiles { f -> f.isDirectory && f.name.endsWith(".app") }?.minByOrNull { it.name })
        ?: throw FileNotFoundException("No application bundle under $dir")

/** The icon of an executable as a `data:` URL of a PNG image; empty when the system gives none. */
fun getIconUrlFromExe(exe: File): String = try {
    val icon = FileSystemView.getFileSystemView().getSystemIcon(exe)
    // An icon of zero width cannot be drawn into an image, so it counts as no icon.
    if (icon == null || icon.iconWidth <= 0) "" else {
        // The icon is painted into an ARGB image, which keeps its transparency for the PNG.
        val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        icon.paintIcon(null, g, 0, 0)
        // The graphics context is released before the image is encoded.
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }
} catch (e: Throwable) {
    // Throwable is caught, so even toolkit errors give an empty URL and only a debug line is
    // logged.
    Logger.debug(e) { "No icon for $exe" }
    ""
}
