/*
 * Collects facts about this app build and the host platform into a map keyed by strings that are
 * decoded once when the class loads, and checks a package's JSON requirements against that map.
 * Caller-supplied overrides are merged in last, so an override replaces a computed fact under the
 * same key. Both compatibility checks run a new Query over the same map. dump logs the map entries
 * one per line.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(overrideCapabilities: Map<String, Any> = emptyMap()) {
    companion object {
        /**
         * Filled once, when the companion object initialises and before any instance exists; init,
         * appVersion and dump all pick entries by position, so those indices rely on the order in
         * which chunks are decoded.
         */
        private val decodedStrings: Array<String> = decodeStrings()

        // The encoded data is read in two parts, each as length-prefixed chunks with its own key
        private fun decodeStrings(): Array<String> {
            // Chunks are stored into consecutive slots, so the Nth chunk read becomes entry N-1.
            val decodedString = Array(14) { "" }
            var decodedStringIndex = 0
            var str = "HwI+\u000dw[_DZ-\u0011qXB\u0006Y|J,\u0007|\u000dGwM1\u0007taI`L6\u000dv\u0005\u001e<\u000fqR\u000aY|J,\u0007|\u0017X}P\u000bGwM1\u0007tzMxP-\u000bGwM1\u0007tgMf\\7\u0004M`\\7\u0002Ca\u0003\u000c/\u001f\u000bGwM1\u0007tzE|P-"
            var toDecodeStringSize = str.length
            // Only the first chunk's length is given here; each later chunk's length is read from
            // the character just after the previous chunk.
            var toDecodeStringSizeMax = 15
            // Starting at -1 works because the loop increments first: chunk one covers positions 0
            // to 14, the index then lands on 15, whose character code gives the next length, and
            // the next pass skips it and starts reading at 16.
            var toDecodeStringIndex = -1
            var cipher = 64
            var secondPart = false
            while (true) {
                toDecodeStringIndex++
                val strParSub = str.substring(toDecodeStringIndex, toDecodeStringIndex + toDecodeStringSizeMax)
                val charsToDecode = applicationImplStrings(strParSub)
                decodedString[decodedStringIndex++] = decodeString(cipher, charsToDecode)
                toDecodeStringIndex += toDecodeStringSizeMax
                // Running off the end of the string either finishes decoding or switches to the
                // second string.
                if (toDecodeStringIndex < toDecodeStringSize) {
                    toDecodeStringSizeMax = str[toDecodeStringIndex].code
                } else if (secondPart) {
                    return decodedString
                } else {
                    // The second part restarts the same walk with its own first length of 9 and
                    // key 66, then returns after it is used up.
                    str = "@\u007fI}\u0015iPJ>\u000aEuO3\u0005v{O}X\u000cI|T?\u0003LP\\cT2\u000e"
                    toDecodeStringSize = str.length
                    toDecodeStringSizeMax = 9
                    toDecodeStringIndex = -1
                    cipher = 66
                    secondPart = true
                }
            }
        }

        /**
         * Only a one-character chunk is changed, by XOR of its single character with 119; a longer
         * chunk comes back unchanged.
         */
        private fun applicationImplStrings(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 119).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a value picked by its position modulo
         * 7, so the pattern repeats every seven characters; for example, index 8 uses the same
         * table value as index 1.
         */
        private fun decodeString(decodeStart: Int, chars: CharArray): String {
            var index = 0
            val size = chars.size
            while (size > index) {
                chars[index] = (chars[index].code xor (
                        decodeStart xor
                                when (index % 7) {
                                    0 -> {
                                        108
                                    }

                                    1 -> {
                                        82
                                    }

                                    2 -> {
                                        127
                                    }

                                    3 -> {
                                        31
                                    }

                                    4 -> {
                                        34
                                    }

                                    5 -> {
                                        88
                                    }

                                    else -> {
                                        119
                                    }
                                }
                        )).toChar()
                index++
            }
            // intern() returns the JVM's canonical instance for equal text.
            return String(chars).intern()
        }
    }

    /** This build of the app. */
    val appVersion = Version(decodedStrings[3])

    private val capabilities: Map<String, Any>

    init {
        // Missing kernel version parts become empty strings; a kernel version with only two
        // components gives an empty string for the third.
        capabilities = mapOf(
            decodedStrings[0] to appVersion,
            decodedStrings[8] to OS.type,
            decodedStrings[12] to OS.kernelName,
            decodedStrings[5] to (OS.kernelVersion.components.getOrNull(0) ?: ""),
            decodedStrings[10] to (OS.kernelVersion.components.getOrNull(1) ?: ""),
            decodedStrings[6] to (OS.kernelVersion.components.getOrNull(2) ?: ""),
            decodedStrings[2] to OS.kernelVersion,
            decodedStrings[7] to OS.cpuArch,
            decodedStrings[13] to OS.glibcVersion
        ) + overrideCapabilities
    }

    /**
     * Builds a new Query over the merged map on each call and returns whatever list its evaluate
     * produces.
     */
    fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
        return Query(capabilities).evaluate(requirements)
    }

    fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
        // A feed item whose package has no requirements is checked against an empty JSON object.
        return checkCompatibilityIssues(feedItem.`package`.requirements ?: JsonObject(emptyMap()))
    }

    fun dump() {
        // Fetched once, before the loop, so every iteration sees the same result.
        val managers = ApplicationHandler.applicationManagers()
        for ((key, value) in capabilities) {
            // Each line is the key, a decoded separator and the value's string form.
            Logger.info(key + decodedStrings[9] + value)
            // without application managers only the first entry is logged
            if (managers == null) {
                break
            }
        }
    }
}
