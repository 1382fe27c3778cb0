/*
 * Holds the outcome of an update check: whether automatic installation is on, the chosen next feed
 * item (null when there is none) and the UpdateInfo model. equals, hashCode and toString are
 * written out by hand. toString takes its label text from a companion array that is decoded once,
 * when the class is first used, by splitting two packed strings into chunks and XOR-decoding each
 * chunk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

// Decodes an encoded string
private fun decodeString(encodedString: String, key: Int): String {
    // Only a one-character input gets an extra XOR with 3 before the main pass; longer inputs are
    // left as they are.
    fun prepareChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 3).toChar()
        }
        return charArray
    }
    fun decodeChars(key: Int, charArray: CharArray): CharArray {
        for (i in charArray.indices) {
            // Each character is XORed with the key XOR a mask chosen by its index modulo 7, so the
            // mask sequence repeats every seven characters.
            val mask = when (i % 7) {
                0 -> 121
                1 -> 31
                2 -> 111
                3 -> 105
                4 -> 108
                5 -> 56
                else -> 3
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
        // pos starts at -1 so the first increment lands on 0; every later increment steps past the
        // length character. Example: with a first length of 8, the chunk is 0 until 8, pos becomes
        // 8, the char at 8 gives the next length, and pos moves to 9.
        var pos = -1
        while (true) {
            pos++
            decoded[count++] = decodeString(blob.substring(pos, pos + chunkLength), keys[part])
            pos += chunkLength
            if (pos >= blob.length) break
            chunkLength = blob[pos].code
        }
    }
    // The cast holds only when the chunks fill exactly size slots, with none left null.
    return decoded as Array<String>
}

data class UpdateManagerDecision(
    val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo
) {
    /**
     * Puts the decoded labels from slots 1, 3 and 0 between the field values and ends with a
     * literal closing parenthesis.
     */
    override fun toString(): String = "${strings[1]}$isAutoUpdateEnabled${strings[3]}$nextUpdate${strings[0]}$model)"

    /**
     * Combines the same three fields that equals compares, using multiplier 31, with a null
     * nextUpdate counting as 0.
     */
    override fun hashCode(): Int {
        var result = if (isAutoUpdateEnabled) 1 else 0
        result = 31 * result + (nextUpdate?.hashCode() ?: 0)
        result = 31 * result + model.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateManagerDecision) return false

        if (isAutoUpdateEnabled != other.isAutoUpdateEnabled) return false
        if (nextUpdate != other.nextUpdate) return false
        if (model != other.model) return false

        return true
    }

    companion object {
        /**
         * size 5 must equal the total number of chunks across both blobs. The first blob uses key
         * 40 and an opening chunk of 8, the second key 26 and an opening chunk of 13.
         */
        private val strings: Array<String> = decodeStrings(
            5,
            arrayOf("}\u0017*. uGl*\u0004G# 0uf0Y&&!bo4T.2-\u007fEy^4\u00001dD\u0004G# 0un?V%-!t\u0016\u0006\$Y22!t", "O%\u001b\u0016\u000eVL\u0013a\u0014\u0007\u0013\u001f\u0006\u0016k\u0000\u0000\u0013F"),
            intArrayOf(8, 13),
            intArrayOf(40, 26)
        )
    }
}
