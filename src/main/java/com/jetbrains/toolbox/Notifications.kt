/*
 * Defines how user-facing messages, the update count and progress are reported. The companion
 * picks a platform implementation by checking Linux, then Windows, then Mac, and falls back to
 * log-only output. defaultTitle reads from a small string table that is decoded once when the
 * companion initializes.
 */
package com.jetbrains.toolbox

import unnamed.UIApiConnector

/**
 * Provides methods for showing messages to the user
 */
interface Notifications {
  suspend fun showInfoMessage(message: String)
  suspend fun showErrorMessage(message: String)
  fun setUpdatesCount(count: Long)
  fun setProgress(progress: ProgressData)

  companion object {
    // Built once when the companion is first accessed; index 0 backs defaultTitle.
    private val decodedStrings: Array<String> = unpackStrings("[r'C\u0005\u000b]l7\u001dv\u001f\u000aRwr#\u000dQx%~\u000c\u000dR~c8x\u0004\u0017", 17, 29)

    fun create(uiApi: UIApiConnector): Notifications {
      return when {
        OS.isLinux -> NotificationsLinux()
        // Only the Windows implementation receives the UI connector.
        OS.isWindows -> NotificationsWindows(uiApi)
        OS.isMac -> NotificationsMac()
        else -> LoggingNotifications()
      }
    }

    // Each access returns the same interned string.
    val defaultTitle: String
      get() = decodedStrings[0]

    // The packed text holds length-prefixed pieces that are decoded with the given key.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(packed: String, firstLength: Int, key: Int): Array<String> {
      val result = arrayOfNulls<String>(2)
      var count = 0
      var length = firstLength
      var index = -1
      while (true) {
        // Skips the length-prefix char so each piece starts right after it. The first piece has no
        // prefix, because index starts at -1.
        index++
        result[count++] = decodeChars(key, prepareChars(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) break
        length = packed[index].code
      }
      return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      // One-char pieces are XORed with 0x2c before decodeChars.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7 by char position, and each char is XORed with key xor
        // mask.
        val mask = when (i % 7) {
          0 -> 2
          1 -> 10
          2 -> 76
          3 -> 10
          4 -> 119
          5 -> 121
          else -> 44
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
