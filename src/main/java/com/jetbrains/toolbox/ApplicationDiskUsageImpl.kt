/*
 * Tracks the disk space taken by installed builds other than each application's current one,
 * together with the download directory size, and publishes both as a DiskUsage through a
 * StateFlow. recalculateSize walks the entries and sums build directory sizes from a cache keyed
 * by install path. It then drops cache keys whose paths no longer exist and publishes a new value.
 * clearDownloadCache empties the download directory and resets only the download part to zero. Log
 * messages come from a table decoded in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class ApplicationDiskUsageImpl(private val downloadManager: DownloadManager) : ApplicationDiskUsage {

    /**
     * Holds the default DiskUsage() until the first recalculateSize.
     */
    private val state = MutableStateFlow(DiskUsage())
    override val diskUsage: StateFlow<DiskUsage> = state.asStateFlow()

    /**
     * A size is measured once per path and reused on later passes. Its key is only dropped by
     * deleteOutdatedKeys, once that path no longer exists.
     */
    private val myPrecalculatedSize: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
        Logger.info(strings[3])
        var totalSize: Long = 0

        for (app in entries) {
            // Entries flagged isDetected add nothing to the total.
            if (app.isDetected) continue

            val appDir = app.localItem.installDir

            for (build in app.installedItems) {
                // The build that sits in the application's own install directory is left out. For
                // example, with app directory "/a/2" and builds in "/a/1" and "/a/2", only "/a/1"
                // is counted.
                if (appDir == build.installDir) continue

                // computeIfAbsent on the concurrent map measures a path only when it has no cached
                // value yet.
                val size = myPrecalculatedSize.computeIfAbsent(build.installDir) { installDir: String? ->
                    getDirectorySize(File(installDir))
                }
                totalSize += size
            }
        }

        // Pruning runs after summing, so a path measured in this pass that no longer exists is
        // dropped again here.
        deleteOutdatedKeys()

        Logger.info(strings[1] + humanFileSize(totalSize, 1))

        // The download directory is measured again on every call and is never cached.
        state.value = DiskUsage(totalSize, getDirectorySize(downloadManager.downloadDirectory))
    }

    override fun clearDownloadCache() {
        downloadManager.cleanupDownloadDirectory(false)
        // The application total is kept as it was. The download part is set to zero without
        // measuring the directory again.
        state.value = DiskUsage(state.value.totalApplicationSize, 0)
    }

    private fun deleteOutdatedKeys() {
        // Missing paths are collected first and removed in a second loop, once iteration over the
        // keys has finished.
        val files: MutableCollection<String> = ArrayList<String>()

        for (item: String in myPrecalculatedSize.keys) {
            if (!File(item).exists()) {
                files.add(item)
            }
        }

        for (item: String in files) {
            myPrecalculatedSize.remove(item)
        }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the encoded string table: two segments, each a sequence of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Eight slots, filled one per decoded chunk in order.
            val result = Array(8) { "" }
            var count = 0
            var data = "yn\u0012yI\"\u0007DYdCL*\u0006EYrWN#B\u000arL5\u0009\u0016\u000cuWB#\$uD*\u0001C\u0015gBL(\u0005\u0016\u000dnS\u00055\u000bL\u001c&YCf\u000dZ\u001dcD\u0005\$\u0017_\u0015bE\u0005uD%\u000aS\u0016rJ1\u000cZ\u0016gR\u0005%\u0003U\u0011c\u0016F*\u0007W\u000bcR\u000frL5\u0009\u0016\u000cuWB#BR\u0016hS"
            var length = "yn\u0012yI\"\u0007DYdCL*\u0006EYrWN#B\u000arL5\u0009\u0016\u000cuWB#\$uD*\u0001C\u0015gBL(\u0005\u0016\u000dnS\u00055\u000bL\u001c&YCf\u000dZ\u001dcD\u0005\$\u0017_\u0015bE\u0005uD%\u000aS\u0016rJ1\u000cZ\u0016gR\u0005%\u0003U\u0011c\u0016F*\u0007W\u000bcR\u000frL5\u0009\u0016\u000cuWB#BR\u0016hS"
                .length
            // The first chunk length is fixed here. Each later length is read from the character
            // after the previous chunk.
            var chunk = '\u0002'.code
            var pos = -1
            var key = 77
            var secondSegment = false
            pos++
            var piece = data.substring(pos, pos + chunk)
            while (true) {
                result[count++] = decodeChunk(key, unmaskShort(piece))
                pos += chunk
                // When pos runs past the current data, the first segment gives way to the second,
                // and the end of the second returns the table.
                if (pos < length) {
                    chunk = data[pos].code
                } else if (secondSegment) {
                    return result
                } else {
                    // The second segment has its own data, starting chunk length and key.
                    data = "Wi\u0010,3)Prg\u0006gp3V}t\u0010gv*FayC%f5Ow \u000c!3=\u0003ph\u0002)}9O3b\u001633(Kv \u0002\$g5Uv \u000c)vp\u0003rn\u0007gg4F3d\u000c0}0Lrd\u0010"
                    length = "Wi\u0010,3)Prg\u0006gp3V}t\u0010gv*FayC%f5Ow \u000c!3=\u0003ph\u0002)}9O3b\u001633(Kv \u0002\$g5Uv \u000c)vp\u0003rn\u0007gg4F3d\u000c0}0Lrd\u0010"
                        .length
                    chunk = 'P'.code
                    pos = -1
                    secondSegment = true
                    key = 104
                }
                pos++
                piece = data.substring(pos, pos + chunk)
            }
        }

        /**
         * Only a one-character chunk gets this extra XOR before decodeChunk.
         */
        private fun unmaskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a position mask that repeats every seven
         * characters. For example, at position 3 the mask is 47, and with key 77 the XOR value is
         * 77 xor 47 = 98.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 104
                    2 -> 11
                    3 -> 47
                    4 -> 123
                    5 -> 52
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }

}
