/*
 * Builds an UpdateManagerDecision for the application itself from the remote feed and the current
 * settings. compute reads the feed and the update settings, then picks the first self item, in
 * RemoteFeedItem.compareByVersion order, whose quality is allowed by the configured filter. That
 * item is kept only if its version is above currentVersion. compute also looks up the feed item
 * for the running build and assembles UpdateInfo with compatibility issues and the selectable
 * quality options. Log texts come from a companion array decoded once with the same chunk-and-XOR
 * scheme, using different masks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

// Decodes an encoded string
private fun decodeString(encodedString: String, key: Int): String {
    fun prepareChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
            // The extra XOR for one-character inputs uses 32 here.
            charArray[0] = (charArray[0].code xor 32).toChar()
        }
        return charArray
    }
    fun decodeChars(key: Int, charArray: CharArray): CharArray {
        for (i in charArray.indices) {
            val mask = when (i % 7) {
                0 -> 19
                1 -> 74
                2 -> 47
                3 -> 49
                4 -> 34
                5 -> 75
                else -> 32
            }
            charArray[i] = (charArray[i].code xor (key xor mask)).toChar()
        }
        return charArray
    }
    val charArray = prepareChars(encodedString)
    return String(decodeChars(key, charArray)).intern()
}

// Splits each blob into chunks and decodes them; the first chunk's length is given, every later chunk is preceded by its length
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(size: Int, blobs: Array<String>, firstLengths: IntArray, keys: IntArray): Array<String> {
    val decoded = arrayOfNulls<String>(size)
    var count = 0
    for (part in blobs.indices) {
        val blob = blobs[part]
        var chunkLength = firstLengths[part]
        // Same chunk walk: the character after each chunk gives the next chunk's length.
        var pos = -1
        while (true) {
            pos++
            decoded[count++] = decodeString(blob.substring(pos, pos + chunkLength), keys[part])
            pos += chunkLength
            if (pos >= blob.length) break
            chunkLength = blob[pos].code
        }
    }
    return decoded as Array<String>
}

class UpdateManagerLocalApplicationsFilter (
    private val remotes: RemoteApplicationsAccess,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val currentVersion: String
) {

    /**
     * The fourth UpdateInfo argument is always false. Compatibility issues are checked only when a
     * next update exists, and an empty list is used otherwise.
     */
    fun compute(): UpdateManagerDecision {
        val remoteFeed = remotes.getRemoteFeed()
        val update = settings.getSettings().update
        val nextUpdate = selectNextUpdate(currentVersion, remoteFeed, update)
        // currentMatching is null when no self item in the feed has a build exactly equal to
        // currentVersion.
        val currentMatching = remoteFeed.firstOrNull {
            UpdateManagerImpl.isSelf(it.applicationType) && (it.build == currentVersion)
        }

        return UpdateManagerDecision(
            update.installAutomatically,
            nextUpdate,
            UpdateInfo(
                nextUpdate != null,
                nextUpdate?.build,
                nextUpdate?.whatsNew,
                false,
                nextUpdate?.let { capabilities.checkCompatibilityIssues(it) } ?: emptyList(),
                filterOptionsJSON(
                    settings.getSettings(),
                    remoteFeed
                ),
                currentMatching
            )
        )

    }
    private fun selectNextUpdate(
        currentVersion: String,
        feed: List<RemoteFeedItem>,
        update: UpdateSettings
    ): RemoteFeedItem? {
        // Drops items whose quality order is above the configured one. Example: with a filter
        // order of 2, items of order 1 and 2 stay and order 3 is removed.
        val nextUpdateRemote = feed
            .filter { UpdateManagerImpl.isSelf(it.applicationType) && it.quality.order <= update.filter.quality.order }
            .sortedWith(RemoteFeedItem.compareByVersion)
            .firstOrNull()

        // The inner return exits the method with null as soon as nothing passes the filter.
        return if (nextUpdateRemote == null) {
            Logger.info(strings[8])
            return null
        } else {
            // Builds are compared as Version objects rather than as strings. A build equal to the
            // current one also yields null.
            if (Version(nextUpdateRemote.build) <= Version(currentVersion)) {
                Logger.info("${strings[3]}${nextUpdateRemote.build}${strings[1]}")
                null
            } else {
                Logger.info("${strings[5]}${nextUpdateRemote.build}")
                nextUpdateRemote
            }
        }
    }

    private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
        val currentFilter = settings.update.filter.quality
        // Options are keyed by qualityOrder. When several items share a key, toMap keeps the last
        // one.
        val options = feed.filter { UpdateManagerImpl.isSelf(it.applicationType) }
            .map { it.qualityOrder() to it.quality }
            .toMap().toMutableMap()

        // The configured quality is added when its order is non-zero, its name is non-empty and
        // the feed has no entry with that order. This keeps the current selection listed even when
        // no feed item offers it.
        if (currentFilter.order != 0 && currentFilter.name.isNotEmpty() && !options.containsKey(currentFilter.order)) {
            options[currentFilter.order] = currentFilter
        }
        // toSortedMap orders the options by ascending quality order before the values are listed.
        return SelfUpdateFilter(options.toSortedMap().values.toList())
    }

    companion object {
        /**
         * Nine strings come from the two blobs: keys 28 and 58, with opening chunk lengths 14 and
         * 8.
         */
        private val strings: Array<String> = decodeStrings(
            9,
            arrayOf("\\3_K\u001e\"Lk7GH\u001e!\u000d\u001b/?@\u000dP8H/8VZ[%\u001c{>RC\u001e#Tf%\u0013BP2\u0006z8F^[3\u0016[>V\u000dP2Kj%G\u000dM2PivQXW;X/\u0006z8F^[3\u0013\\3_K\u001e\"Lk7GH\u001e1Sz8W\u0017\u001e", "G\u001fa+m\u0002\u007fM\u0006\\\u001e`x}\u0015\u001eg\u001f5x}\u001d|\u0009\u0012`bt\u0015:@\u001e5\u007fp\u0014:J\u0011ajt\u001e}\\\u0015"),
            intArrayOf(14, 8),
            intArrayOf(28, 58)
        )
    }
}
