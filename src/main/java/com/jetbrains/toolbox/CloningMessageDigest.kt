/*
 * Supplies MessageDigest objects through Kotlin property delegation for the algorithm named at
 * construction. One prototype is made up front and never fed data, and every read of the delegated
 * property returns a clone of it, so readers never share hashing state. If cloning throws, the
 * failure is logged at info level and a fresh instance from MessageDigest.getInstance is returned
 * instead.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class CloningMessageDigest(private val type: String) {
    private val instance: MessageDigest = MessageDigest.getInstance(type)
    /**
     * A thisRef of type Nothing? limits this delegate to properties without a receiver, such as
     * top-level or local ones.
     */
    operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest {
        try {
            return instance.clone() as MessageDigest
        } catch (e: Throwable) {
            // The message joins table entries 3 and 0 around the algorithm name and the exception
            // text.
            Logger.info("${strings[3]}$type${strings[0]}${e.message}")
            return MessageDigest.getInstance(type)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table in two passes with different keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(6)
            var data = "&]\u0006x\u0014A\u0018d\u0017\u0005\u007f\u0011I\u0013r\u0014_\u001cH\u0013x\u0017|\u007f\u0011I\u0013rC8u\u001aC\u000ecC"
            var index = 0
            var dataLength = data.length
            var chunkLength = 2
            var position = -1
            var key = 5
            var secondPass = false
            while (true) {
                // Chunks are read in sequence: the first has a preset length, and each later chunk
                // is preceded by one char whose code is its length. The index carries into the
                // second pass, so both passes together fill the six slots.
                position++
                val substring = data.substring(position, position + chunkLength)
                val value = decodeString(key, toXorChars(substring))
                decoded[index++] = value
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) {
                    return decoded as Array<String>
                }
                data = "1W\u0001Z>It<\u0008>X\u001eB=Ft2"
                dataLength = data.length
                chunkLength = 8
                position = -1
                key = 78
                secondPass = true
            }
        }

        private fun toXorChars(encodedString: String): CharArray {
            val decodeBytes = encodedString.toCharArray()
            if (decodeBytes.size < 2) decodeBytes[0] =
                (decodeBytes[0].code xor 0x59).toChar()
            return decodeBytes
        }

        private fun decodeString(key: Int, encodedString: CharArray): String {
            for (i in encodedString.indices) {
                val k: Int
                when (i % 7) {
                    0 -> k = 25
                    1 -> k = 120
                    2 -> k = 35
                    3 -> k = 120
                    4 -> k = 18
                    5 -> k = 102
                    else -> k = 89
                }
                // Each char is XORed with key xor a constant chosen by index mod 7; at index 0 in
                // the first pass that is 5 xor 25 = 28.
                encodedString[i] =
                    (encodedString[i].code xor (key xor k)).toChar()
            }
            return String(encodedString).intern()
        }
    }
}
