/*
 * Publishes analytics event names, settings field names, state labels and an assistant URL as
 * string constants, plus the OS name and version reported for statistics. All the text comes from
 * one array that is decoded when the file facade initializes. Kotlin initializes top-level
 * properties in declaration order, so the private strings property is filled before any constant
 * reads it. Each constant maps to a fixed array index. The OS values pick entries by checking
 * Linux, then Mac, then Windows.
 */
package com.jetbrains.toolbox

// Strings of this file are kept encoded and decoded once when the file facade is loaded
private val strings: Array<String> = decodeStrings()

@JvmField
val DOWNLOADING_STARTED_EVENT: String = strings[20]
@JvmField
val DOWNLOADING_FINISHED_EVENT: String = strings[24]
@JvmField
val TOOL_ACTION_FAILED: String = strings[13]
@JvmField
val TOOL_ACTION_CANCELLED: String = strings[5]
@JvmField
val TOOL_ACTION_SUCCEEDED: String = strings[17]
@JvmField
val SETTINGS_AUTOUPDATE_SELF_FIELD: String = strings[18]
@JvmField
val SETTINGS_AUTOUPDATE_ALL_FIELD: String = strings[16]
@JvmField
val SETTINGS_GLOBAL_HOTKEY_FIELD: String = strings[0]
@JvmField
val SETTINGS_ROLLBACK_FIELD: String = strings[19]
@JvmField
val SETTINGS_AUTORUN_FIELD: String = strings[4]
@JvmField
val SETTINGS_SHELL_SCRIPTS_FIELD: String = strings[14]
@JvmField
val SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD: String = strings[1]
@JvmField
val SETTINGS_TOOLS_CUSTOM_SETTINGS_DIRECTORIES_FIELD: String = strings[25]
@JvmField
val SETTINGS_TOOLS_CUSTOM_NAMES_FIELD: String = strings[3]
@JvmField
val SETTINGS_TOOLS_EAP_USERS_FIELD: String = strings[21]
@JvmField
val STATE_ENABLED: String = strings[8]
@JvmField
val STATE_DISABLED: String = strings[11]
@JvmField
val FUS_ASSISTANT_URL: String = strings[2]

/**
 * The first matching platform check wins, and a platform that matches none of the three gets the
 * fallback entry.
 */
internal val OSforStatistics: String = when {
  OS.isLinux -> strings[6]
  OS.isMac -> strings[9]
  OS.isWindows -> strings[15]

  else -> strings[22]
}
internal val OSversionForStatistics: String = when {
  // The Linux version joins the OS name, the lowercased release name and the release version, then
  // trims the result so that a blank version leaves no trailing space; the release name must be
  // non-null here.
  OS.isLinux -> linuxOsReleaseInfo.let { "$OSforStatistics/${it.name!!.lowercase()} ${it.version}".trim() }
  // On Mac and Windows the version is the OS name, a space, and the value of a JVM system
  // property.
  OS.isMac || OS.isWindows -> "$OSforStatistics ${System.getProperty(strings[23])}"

  else -> OSforStatistics
}

// Each block starts with a chunk of the given length; every further chunk is preceded by a char holding its length
private fun decodeStrings(): Array<String> {
  // The capacity of 26 must equal the total chunk count of both blocks; more chunks would overflow
  // the array, and fewer would leave nulls behind the unchecked cast.
  val decoded = arrayOfNulls<String>(26)
  var count = 0
  // Each triple holds the encoded block, the length of its first chunk and the XOR key for the
  // whole block.
  for ((data, firstLength, key) in listOf(Triple("\u0003h\u00058|Pb\u000ck\u001e1xE\u0010\u000dj\u0019.|PQ;h\u00059|HT\u000bj-\u000cp\u001e*n\u0006\u0012Kw\u000f(kU^\u0001wD3sJ\\\u0008m\u000eunH\\\u0010m\u0019.t_NKr[uxJX\u000ap\u0019\u000a\u0010k\u00056BR\\\u0009a\u0019\u0007\u0005q\u001e5oIS\u0009\u0007e\u00049xPQ\u0001`\u0005\u0008m\u0004/e\u0006\u0011j\u001f)xX\u0007\u0001j\u000b8qYY\u0003\u0009e\u0009\u0006\u0011j\u001f)xX\u0008\u0000m\u0019;\u007fPX\u0000\u0006\u0011j\u001f)xX\u0006\u0002e\u00036xX\u000d\u0017l\u000f6qcN\u0007v\u0003*iO\u0007\u0013m\u0004>rKN\u000a\u0011t\u000e;iYb\u0005h\u0006\u0009\u0017q\u00099xYY\u0001`\u000b\u0011t\u000e;iYb\u0017a\u0006<", 13, 30), Triple("_\"O\u007f6\u0014\u0017F\u0010I\"T}8\u001a\u0015IcPg5\u0007\u0000H)\u000cH,Q\u007f-*\u0015N.F`'\u0007X#H};\u0002\u001a\u000aB>\u000de1\u0007\u0007D\"M\u0011I\"T}8\u001a\u0015IcEz:\u001c\u0007E(G\u0010^(Wg=\u001b\u0013^\u0012E|8\u0011\u0011_>", 8, 87))) {
    var start = 0
    var length = firstLength
    while (true) {
      decoded[count++] = decodeString(data.substring(start, start + length), key)
      start += length
      if (start >= data.length) break
      // The char's code gives the next chunk's length, and start moves past that char. For
      // example, with firstLength 13 the first chunk covers indices 0–12, index 13 holds the next
      // length, and the next chunk begins at 14.
      length = data[start++].code
    }
  }
  @Suppress("UNCHECKED_CAST")
  return decoded as Array<String>
}

/**
 * Each char is XORed with the key XORed with a mask chosen by index modulo 7, so index 7 reuses
 * the index-0 mask. For example, at index 9 with key 30 the mask is 116, and 30 xor 116 gives 106.
 * Single-char chunks get an extra XOR with 0x23 first.
 */
private fun decodeString(chunk: String, key: Int): String {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x23).toChar()
  }
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 122
      1 -> 26
      2 -> 116
      3 -> 68
      4 -> 3
      5 -> 34
      else -> 35
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // Interning returns the pooled instance, so equal decoded strings share one object.
  return String(chars).intern()
}
