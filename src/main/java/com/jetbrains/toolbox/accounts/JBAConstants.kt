package com.jetbrains.toolbox.accounts

object JBAConstants {
  val JBA_BASE_URL: String get() = strings[10]
  val JBA_CONFIG_URL: String get() = strings[6]
  val JBA_OAUTH_FALLBACK_URL: String get() = strings[11]
  val JBA_OAUTH_CLIENT_ID: String get() = strings[3]
  val JBA_OAUTH_REDIRECT_URL: String get() = sequenceOf(strings[2], strings[8], strings[7], strings[0]).joinToString("")
  val JBA_ASSETS_URL_PATH: String get() = strings[12]
  val JBA_OAUTH_SCOPES: List<String> get() = sequenceOf(strings[1], strings[4], strings[9], strings[5]).toList()
  private val strings = buildStrings()
  private fun buildStrings(): Array<String> {
    fun decodeString(i: Int, cs: CharArray): String {
      val length = cs.size
      var i2 = 0
      while (i2 < length) {
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
          0 -> 90
          1 -> 110
          2 -> 111
          3 -> 15
          4 -> 119
          5 -> 23
          else -> 106
        })).toChar()
        i2++
      }
      return String(cs).intern()
    }
    fun toCodeUnits(str: String): CharArray {
      val cs = str.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 106).toChar()
      }
      return cs
    }
    val strings = arrayOfNulls<String>(13)
    var stringIndex = 0
    var str = ""
    var length = str.length
    var count = 5
    var index = -1
    var key = 118
    var lastPart = false
    // Two parts of length-prefixed items, each decoded with its own key
    while (true) {
      index++
      val item = str.substring(index, index + count)
      strings[stringIndex++] = decodeString(key, toCodeUnits(item))
      index += count
      if (index < length) {
        count = str[index].code
        continue
      }
      if (lastPart) break
      str = ""
      length = str.length
      count = '#'.code
      index = -1
      key = 1
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
  }
}
