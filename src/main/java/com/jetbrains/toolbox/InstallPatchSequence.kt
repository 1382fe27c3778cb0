/*
 * Pairs a local base item with the remote patches to apply on top of it, and sums their download
 * size. It also builds a debug string whose literal text comes from a companion table. That table
 * is filled once when the class loads: decodeAll splits two encoded blocks into length-prefixed
 * chunks and XORs each chunk with its block's key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(
        val baseItem: LocalFeedItem,
        val patches: List<RemotePatchItem>) {
    /**
     * Recomputed on every read; an empty patch list gives 0.
     */
    val downloadSize: Long get() = patches.sumOf { it.size }

    fun toDebugString(): String {
        return decodedStrings[6] + baseItem + decodedStrings[5] + patches + decodedStrings[1]
    }

    companion object {
        private val decodedStrings: Array<String?> = decodeAll()

        // Each block holds length-prefixed chunks that are decoded with the block's key
        private fun decodeAll(): Array<String?> {
            val result = arrayOfNulls<String>(9)
            var count = 0
            // Each Triple holds encoded text, the length of its first chunk, and the XOR key.
            val blocks = arrayOf(Triple("\u000c\u0009(q`LXIG%z}P\u0000\u0001\u001f%z}P\u0000\u0001\u001f%z}P\u0000\u0001\u001f\u0009Y\u000e3\"jZ\u001c\u001c\u0015\u000d\u000c\u0009(q`LX\u000d\u0002%v%\u001a\u000d\u000c\u0009(q`LX\u000d\u0002%v%\u001b\u000d\u000c\u0009(q`LX\u000d\u0002%v%\u001c\u0009Y\u00135pj]\u001f\u0011G\u0011)\u0006)am\u0008\u001b\u0011\u00064l%N\u000a\u0016\u000a}", 30, 81), Triple("joN\u0017\u0006*>(\u000djoN\u0017\u0006*>kdC\u0010Cv", 8, 55))
            for ((input, firstLength, key) in blocks) {
                var length = firstLength
                var index = -1
                while (true) {
                    // Steps over the length char that precedes every chunk after the first; on the
                    // first pass it moves from -1 to 0.
                    index++
                    result[count++] = decodeString(key, toChars(input.substring(index, index + length)))
                    index += length
                    if (index >= input.length) break
                    // The next chunk's length is the code of the char right after the previous
                    // chunk.
                    length = input[index].code
                }
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x29 before processChars runs.
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        private fun processChars(key: Int, chars: CharArray) {
            var index = 0
            val size = chars.size
            while (index < size) {
                val current = chars[index]
                val constant = when (index % 7) {
                    0 -> 40
                    1 -> 54
                    2 -> 12
                    3 -> 83
                    4 -> 84
                    5 -> 121
                    else -> 41
                }
                // The char is XORed with the key and with a constant that repeats every 7
                // positions, so index 8 uses 54.
                chars[index] = (current.code xor (key xor constant)).toChar()
                index++
            }
        }

        private fun decodeString(key: Int, raw: CharArray): String {
            processChars(key, raw)
            return String(raw).intern()
        }
    }

}
