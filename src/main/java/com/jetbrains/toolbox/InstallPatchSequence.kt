package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(
        val baseItem: LocalFeedItem,
        val patches: List<RemotePatchItem>) {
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
            val blocks = arrayOf(Triple("", 30, 81), Triple("", 8, 55))
            for ((input, firstLength, key) in blocks) {
                var length = firstLength
                var index = -1
                while (true) {
                    index++
                    result[count++] = decodeString(key, toChars(input.substring(index, index + length)))
                    index += length
                    if (index >= input.length) break
                    length = input[index].code
                }
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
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
