/*
 * Removes each installed feed item whose install directory is not among the latest directories,
 * handing every removal to ApplicationRemoveBuildAction together with a callback bound to that
 * item and the shared progress object. Items that are kept or removed are logged with messages
 * from a table that the companion decodes once. A failing removal does not end the pass. Its error
 * is kept, and errorResult receives all of them after the last item.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(
    private val items: List<LocalFeedItem>,
    private val latestDirs: List<File>,
    private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
    private val progress: ActionProgress,
) {
    /**
     * Removes every item whose install directory is not one of [latestDirs].
     * Failures are collected and reported together once all items have been processed.
     */
    suspend fun start() {
        val exceptions = mutableListOf<Throwable>()
        for (item in items) {
            // The match uses File equality, which compares path names as written and does not
            // resolve them against the file system.
            if (latestDirs.contains(File(item.installDir))) {
                Logger.info(strings[5] + item.feedItem.presentableFullNameAndVersion + strings[3])
                continue
            }

            Logger.info(strings[0] + item)
            try {
                // The lambda captures the current item, so onRemoveCallback is told which item was
                // removed.
                ApplicationRemoveBuildAction(
                    item,
                    { onRemoveCallback(item) },
                    progress,
                ).start()
            } catch (e: Throwable) {
                // Catching Throwable lets the loop go on to the remaining items after a failure.
                Logger.warn(strings[1] + item.installDir + e.message)
                exceptions.add(e)
            }
        }
        // errorResult runs only when at least one removal failed, so an empty items list does
        // nothing.
        if (exceptions.isNotEmpty()) {
            errorResult(exceptions)
        }
    }

    private companion object {
        /**
         * Decoded once, when the companion is first used.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the encoded string table: two segments, each a sequence of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            var count = 0
            var data = "\u00129-QY\"E'|/RKk\u0017\u0006=)RJ/\u000b43`LJ&D69`\\Z\"G\$|\u000f\u00030%_A>[`/4_]?N\$\u001a`53\u001e[#N`=#JF=N`>5WC/\u0007`7%N[\u000c\u00030%_A>[`8/PJ\u0008\u000b9%NF%L`"
            var length = "\u00129-QY\"E'|/RKk\u0017\u0006=)RJ/\u000b43`LJ&D69`\\Z\"G\$|\u000f\u00030%_A>[`/4_]?N\$\u001a`53\u001e[#N`=#JF=N`>5WC/\u0007`7%N[\u000c\u00030%_A>[`8/PJ\u0008\u000b9%NF%L`"
                .length
            // The first chunk length is fixed here. After each chunk, the next length is read from
            // the character that follows it, and pos then skips past that character.
            var chunk = '\r'.code
            var pos = -1
            var key = 55
            var secondSegment = false
            pos++
            var piece = data.substring(pos, pos + chunk)
            while (true) {
                result[count++] = decodeChunk(key, unmaskShort(piece))
                pos += chunk
                // Once pos passes the end of the current data, the loop either moves to the second
                // segment or returns the filled table.
                if (pos < length) {
                    chunk = data[pos].code
                } else if (secondSegment) {
                    return result
                } else {
                    // The second segment has its own data, starting chunk length and key.
                    data = "rAT.0\u0012~AUo<O3]IBo,_7^[T+\u000erAT.0O*\u0011KP&2_>"
                    length = "rAT.0\u0012~AUo<O3]IBo,_7^[T+\u000erAT.0O*\u0011KP&2_>"
                        .length
                    chunk = 5
                    pos = -1
                    secondSegment = true
                    key = 70
                }
                pos++
                piece = data.substring(pos, pos + chunk)
            }
        }

        /**
         * Only a one-character chunk gets this extra XOR before decodeChunk. Longer chunks are
         * passed on unchanged.
         */
        private fun unmaskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by its position modulo 7. For
         * example, position 8 gives 8 % 7 = 1, so the mask is 107, and with key 55 the XOR value
         * is 55 xor 107 = 92.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 107
                    2 -> 119
                    3 -> 9
                    4 -> 24
                    5 -> 124
                    else -> 28
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
