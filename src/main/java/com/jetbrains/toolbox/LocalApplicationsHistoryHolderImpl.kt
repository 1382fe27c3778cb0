/*
 * Caches per-channel installation histories by channel directory and evicts an entry after a file
 * in that directory is deleted. getHistory loads each non-detected channel's history once from a
 * file in its directory through a concurrent map, so later calls share one object. Detected
 * channels bypass the cache entirely. deleteEntry deletes a file in the channel directory and then
 * clears the cached history so the next getHistory reloads it. File names come from a string table
 * that the companion builds once, when it is first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallationHistory
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
  private val myHistories = ConcurrentHashMap<File, LocalApplicationsHistory>()

  override fun getHistory(channel: LocalChannel): LocalApplicationsHistory {
    // Detected channels get a fresh empty history on every call and are never stored in the cache.
    if (channel.isDetected) return LocalApplicationsHistory(channel.channelDirectory, InstallationHistory())
    val channelDir = channel.channelDirectory
    // computeIfAbsent runs the loader at most once per directory, even under concurrent calls.
    return myHistories.computeIfAbsent(channelDir) {
      LocalApplicationsHistory.fromFile(File(channelDir, strings[6]))
    }
  }

  override fun deleteEntry(channel: LocalChannel) {
    val managers = ApplicationHandler.getApplicationManagers()
    val channelDir = channel.channelDirectory
    if (!File(channelDir, strings[4]).delete()) {
      Logger.debug(strings[5] + channelDir)
      // The cache is kept only when deletion fails and managers are non-null; with null managers
      // the entry is evicted regardless.
      if (managers != null) return
    }
    // Eviction makes the next getHistory read the history file again.
    myHistories.remove(channelDir)
  }

  private companion object {
    private val strings: Array<String> = unpackStrings()

    // Each packed segment holds length-prefixed pieces that are decoded with the segment's key.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      val result = arrayOfNulls<String>(8)
      var count = 0
      // Each segment is split into pieces, and each piece is decoded with its own segment's key.
      for ((packed, firstLength, key) in listOf(Triple("Y\u001c\u000dY\u001c\u0009\u000d\u0019MbX\u0017\u0004\u000a\\\u0018\u000dY\u001c\u0009\u000d\u0019MbX\u0017\u0004\u000a\\\u001b", 2, 123), Triple("1taeq%\u000aw:lnl9\u000c,sgb{3Sjpgyz\u001d\u0007{zx{5\u000a \u007fxs`\$\u000a0rq6|(Y0ufo4.Ld\u000c,sgb{3Sjpgyz\u000d1taeq%\u000a0\u007flb4v", 13, 19))) {
        var length = firstLength
        var index = -1
        while (true) {
          // Skips the length-prefix char. With firstLength 2, the first piece is chars 0–1, the
          // char at 2 gives the next length, and that piece starts at 3.
          index++
          result[count++] = decodeChars(key, prepareChars(packed.substring(index, index + length)))
          index += length
          if (index >= packed.length) break
          length = packed[index].code
        }
      }
      return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-char pieces get an extra XOR with 0x39 before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each char is XORed with key xor mask.
        val mask = when (i % 7) {
          0 -> 87
          1 -> 9
          2 -> 7
          3 -> 5
          4 -> 7
          5 -> 82
          else -> 57
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
