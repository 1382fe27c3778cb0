/*
 * Works out the shell launcher script name for a local item. A filename from the item's channel
 * settings is used if isAllowedFilename accepts it; otherwise a default is built from the platform
 * script name or the lowercased application type, plus a suffix taken from the channel id. On
 * Windows a suffix from the table is added to either name. listOtherUsagesBut groups other model
 * entries by their resolved name. All string constants come from a companion table that is filled
 * when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import java.util.Locale

class OSShellLaunchersScriptNameResolver(
  private val modelHolder: ApplicationManagerModelHolder,
  private val channelSettings: ChannelSettingsManagerBase
) {

  fun resolveItemPath(item: LocalFeedItem): String? {
    // Without loaded channel settings there is no name at all, not even the default.
    val channelSettings = channelSettings.loadChannelSettings(item) ?: return null

    // A configured script wins; the default is used only when the setting is missing or rejected.
    val targetFile = readShellScriptSetting(channelSettings)
      ?: resolveDefaultItemPath(item)
      ?: return null

    return if (OS.isWindows) {
      targetFile + STRINGS[7]
    } else {
      targetFile
    }
  }

  private fun readShellScriptSetting(channelSettings: ChannelSettings): String? {
    val script = channelSettings.shellScript.orEmpty()

    return if (isAllowedFilename(script)) {
      script
    } else {
      null
    }
  }

  fun resolveDefaultItemPath(item: LocalFeedItem): String? {
    // Uninstalled items get no default, but resolveItemPath can still return a configured name for
    // them.
    if (!item.isInstalled) {
      return null
    }
    val intellijMeta = item.feedItem.intelliJPlatform
    // One channel, table entry 4, adds no suffix. Ids starting with entry 10 lose their first
    // three characters, and any other id is appended whole.
    val itemSuffix = if (item.channelId == STRINGS[4]) {
      ""
    } else {
      if (item.channelId.startsWith(STRINGS[10])) {
        item.channelId.substring(3)
      } else {
        item.channelId
      }
    }

    val baseScriptName = intellijMeta?.shellScriptName
      ?: item.feedItem.applicationType.lowercase(Locale.getDefault())

    return baseScriptName + itemSuffix
  }

  fun listOtherUsagesBut(skipItem: LocalFeedItem): Map<String, List<LocalFeedItem>> {
    val result = LinkedHashMap<String, List<LocalFeedItem>>()

    // LinkedHashMap keeps the keys in the order each name first appears in the model.
    for (entry in modelHolder.getModel().localEntries) {
      val localItem = entry.localItem

      // Matching is by install directory, so any entry sharing skipItem's directory is skipped,
      // not only the same object.
      if (localItem.isEqualByInstallDir(skipItem)) {
        continue
      }

      val itemScript = resolveItemPath(localItem) ?: continue

      // Items sharing a name end up in one list, in model order; each append builds a new list.
      result.compute(itemScript) { _, current ->
        current?.plus(localItem) ?: listOf(localItem)
      }
    }
    return result
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = Array(15) { "" }.also { table ->
      val next = decodeBlob("uA\u000c\u001f\u0005\u0008s_\u0018\u001e\u0005{y7\u0008s_\u0018\u001e\u0005{y4\u0008s_\u0018\u001e\u0005{y5\u0004eY@]\u0008s_\u0018\u001e\u0005{y3\u0008s_\u0018\u001e\u0005{y0\u0004(R\u0000\u0009\u0008s_\u0018\u001e\u0005{y>\u0008s_\u0018\u001e\u0005{y?\u0003eY@\u0009s_\u0018\u001e\u0005{y7\u0000\u0009s_\u0018\u001e\u0005{y7\u0003\u0009s_\u0018\u001e\u0005{y7\u0002", 66, 5, table, 0)
      decodeBlob("?\u000bFUOuk4\u0003__R-k4\u0003__R-k4\u0003__R-k4\u0003__R-k4\u0003__R-k4\u0003__R-", 8, 48, table, next)
    }

    // Splits a blob into length-prefixed chunks and decodes each one into the table
    private fun decodeBlob(blob: String, key: Int, firstLength: Int, target: Array<String>, start: Int): Int {
      // The first chunk's length is given; each later chunk is preceded by one char whose code is
      // its length. The return value is the next free slot, which the second call uses as its
      // start.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        target[count++] = decodeChunk(key, blob.substring(pos, pos + length))
        pos += length
        if (pos >= blob.length) {
          return count
        }
        length = blob[pos].code
        pos++
      }
    }

    /**
     * Each char is XORed with key XOR a mask that cycles with index mod 7; a one-char chunk is
     * first XORed with 0x1b.
     */
    private fun decodeChunk(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1b).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 68
          1 -> 115
          2 -> 47
          3 -> 47
          4 -> 34
          5 -> 93
          else -> 27
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
