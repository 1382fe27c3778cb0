/*
 * Posts a user notification through Objective-C runtime calls made with the Foundation interop
 * helper. showNotification creates an object from one class and sets an extra property on it only
 * for kernels older than a fixed version. It then sets the message text, with "%" substituted,
 * hands the object to an instance obtained from a second class, and finally makes one more call on
 * it. Info and error messages take the same path, and update counts and progress are ignored.
 * Selectors and class names come from a STRINGS table that is decoded the same way as on Linux,
 * but with different constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation

class NotificationsMac : Notifications {
    private fun showNotification(text: String) {
        val notification = Foundation.invoke(Foundation.getClass(STRINGS[3]), STRINGS[0])

        // The version is parsed from the table and compared against OS.kernelVersion, so on newer
        // kernels this property is left unset.
        if (OS.kernelVersion < Version(STRINGS[8])) {
            Foundation.invoke(notification, STRINGS[1], Foundation.nsString(STRINGS[2]))
        }

        // Every "%" in the message is replaced before the text is converted to an NSString.
        Foundation.invoke(notification, STRINGS[4], Foundation.nsString(text.replace("%", STRINGS[9])))

        // The inner call obtains the receiver from the class, and the outer call passes it the
        // configured notification.
        Foundation.invoke(
            Foundation.invoke(
                Foundation.getClass(STRINGS[6]),
                STRINGS[10]
            ), STRINGS[11], notification
        )

        Foundation.invoke(notification, STRINGS[7])
    }

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    /**
     * Both methods do nothing on this platform.
     */
    override fun setUpdatesCount(count: Long) {
        return
    }

    override fun setProgress(progress: ProgressData) {
        return
    }

    private companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // The string table is stored masked in two segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            count = decodeSegment("lL|\u0009qL\u007f'rD\u000bg\u0013\u0011FL}'t_\u000bq\u0009G\u0012n^\u0004jLy\u0012Lz^\u0000~B)m]b\u0015rS\u0006v@d\u001d\u0013qL\u007f:uV\u0008pDj\u0007rF\u0002VLs\u0007!\u0004vLs\u0007\u0018Lz^\u0000~B)m]b\u0015rS\u0006v@d\u001dXU\u0009vLy\u0007pLg\u0016zC\u0002\u00043\u0018%C\u0002'\u000c", 3, 102, strings, count)
            decodeSegment("|Vw\u0008tF\u0009M@t\u001bOE\u0009qUx\u000a`^\u0014w]R\u000co^\u0018j\u0014|V}\u0000wO\u000fV\\e\u0000gC\u001eyGx\u0006o\u0010", 29, 124, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * The chunk format matches the Linux decoder, except that single-char chunks are XORed
         * with 1.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = unmask(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 79
                    2 -> 109
                    3 -> 21
                    4 -> 125
                    5 -> 86
                    else -> 1
                }
                // With key 102 at index 0, each char is XORed with 102 ^ 100 = 2.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
