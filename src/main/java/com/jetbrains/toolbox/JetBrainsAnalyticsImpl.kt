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

internal val OSforStatistics: String = when {
  OS.isLinux() -> strings[6]
  OS.isMac() -> strings[9]
  OS.isWindows() -> strings[15]

  else -> strings[22]
}
internal val OSversionForStatistics: String = when {
  OS.isLinux() -> linuxOsReleaseInfo.let { "$OSforStatistics/${it.name!!.lowercase()} ${it.version}".trim() }
  OS.isMac() || OS.isWindows() -> "$OSforStatistics ${System.getProperty(strings[23])}"

  else -> OSforStatistics
}

// Each block starts with a chunk of the given length; every further chunk is preceded by a char holding its length
private fun decodeStrings(): Array<String> {
  val decoded = arrayOfNulls<String>(26)
  var count = 0
  for ((data, firstLength, key) in listOf(Triple("", 13, 30), Triple("", 8, 87))) {
    var start = 0
    var length = firstLength
    while (true) {
      decoded[count++] = decodeString(data.substring(start, start + length), key)
      start += length
      if (start >= data.length) break
      length = data[start++].code
    }
  }
  @Suppress("UNCHECKED_CAST")
  return decoded as Array<String>
}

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
  return String(chars).intern()
}
