/*
 * Models one tool build from the feed, along with the digests, sizes and authentication that the
 * installer and verifier use for any download. RemoteFeedItem maps the feed's JSON names onto its
 * fields and exposes the package URL and size through DownloadableItem and RemoteSignatureItem.
 * Its comparators order builds by Version of the build text. A missing JSON field falls back to
 * its default, so an incomplete entry still decodes and is then screened by isValid.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import java.time.LocalDate

/** One digest of a download: the algorithm's name and the hex value. */
@Serializable
data class Checksum(val alg: String, val value: String)

/** The authentication a feed or a download needs: a token of the given type from the given source. */
@Serializable
data class Authenticator(val source: String, val tokenType: String)

/** What the verifier checks after a download. */
interface RemoteSignatureItem {
    val checksums: List<Checksum>
    val downloadSize: Long
}

/** Anything the installer downloads into the cache. */
interface DownloadableItem {
    /**
     * Both RemoteFeedItem and RemotePatchItem implement this, so download code can take either.
     */
    val downloadUrl: String
    val downloadSize: Long
    val checksums: List<Checksum>
    val auth: Authenticator?
}

@Serializable
data class Licensing(val required: Boolean = false)

@Serializable
data class IntelliJPlatform(val productCode: String? = null, val shellScriptName: String? = null, val pluginRepository: String? = null)

/** One build of a tool as the feed describes it. */
@Serializable
data class RemoteFeedItem(
    @SerialName("applicationType") val productCode: String = "",
    val build: String = "",
    @SerialName("version") val displayVersion: String = "",
    val fullVersion: String = "",
    val buildVersion: String = "",
    val name: String = "",
    val vendor: String = "",
    val iconUrl: String = "",
    val `package`: ApplicationPackage = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.Copy),
    @SerialName("quality") val channelStatus: ApplicationQuality = ApplicationQuality.default,
    val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion(),
    @Serializable(with = LocalDateSerializer::class) val majorReleaseDate: LocalDate? = null,
    @Serializable(with = InstantSerializer::class) val expirationDate: Instant? = null,
    val whatsNew: String? = null,
    override val checksums: List<Checksum> = emptyList(),
    override val auth: Authenticator? = null,
    val licensing: Licensing? = null,
    val supersededTypes: List<String> = emptyList(),
    val orderValue: Int = 0,
    val intelliJPlatform: IntelliJPlatform? = null,
    val resharper: JsonObject? = null,
) : DownloadableItem, RemoteSignatureItem {
    /**
     * These are aliases for fields renamed when decoding: the JSON keys applicationType, version
     * and quality fill productCode, displayVersion and channelStatus.
     */
    val applicationType: String get() = productCode
    val version: String get() = displayVersion
    val quality: ApplicationQuality get() = channelStatus

    /**
     * An item with an empty name shows its application type instead, and the two longer forms
     * build on that.
     */
    val presentableFullName: String get() = name.ifEmpty { applicationType }
    val presentableFullNameAndVersion: String get() = "$presentableFullName $version"
    val presentableFullNameAndVersionAndBuild: String get() = "$presentableFullName $version ($build)"

    override val downloadUrl: String get() = `package`.url
    override val downloadSize: Long get() = `package`.size

    /**
     * Returns the quality's own order value, which compareByQualityAndVersion sorts in descending
     * order.
     */
    fun qualityOrder(): Int = quality.order
    /** Tells the builds of a type apart: the model's remote entry holds each build once, whichever feed names it. */
    fun versionOrder(): Int = Version(build).hashCode()

    /** Downloadable from the feed (a detected build has no download). */
    fun isOnline(): Boolean = `package`.url.isNotEmpty()

    /**
     * Requires the three fields that identify and show a build; decoding does not check them,
     * because every field has an empty default.
     */
    fun isValid(): Boolean = applicationType.isNotEmpty() && build.isNotEmpty() && version.isNotEmpty()

    /**
     * Identity ignores channel, package and quality, so the same build found in two feeds counts
     * once.
     */
    fun isEqualByID(other: RemoteFeedItem): Boolean = applicationType == other.applicationType && build == other.build

    fun toDebugString(): String = "$applicationType $build ($version, ${quality.name}, ${`package`.platform} ${`package`.type})"

    fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this).jsonObject

    companion object {
        /** Newest build first; a missing item sorts last. */
        val compareByVersion: Comparator<RemoteFeedItem?> = Comparator { a, b ->
            when {
                a == null && b == null -> 0
                a == null -> 1
                // The last branch compares b against a, which reverses the natural order. For a =
                // 231.1 and b = 232.5 it returns a positive value, so 232.5 sorts first.
                b == null -> -1
                else -> Version(b.build).compareTo(Version(a.build))
            }
        }

        /**
         * Groups items by shown name, then by application type, and within each group puts the
         * newest build first through compareByVersion.
         */
        val compareByNameAndVersion: Comparator<RemoteFeedItem> =
            compareBy<RemoteFeedItem> { it.presentableFullName }.thenBy { it.applicationType }.then(compareByVersion)

        /** Greater is better: the more stable quality, then the newer build. */
        val compareByQualityAndVersion: Comparator<RemoteFeedItem> =
            compareByDescending<RemoteFeedItem> { it.qualityOrder() }.thenBy { Version(it.build) }
    }
}
