package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

fun Keychain.resetInKeychain(key: String, service: String = STRINGS[3]) = writeToKeychain(key, "", service)

// encoded string table, decoded once when the file class is loaded
private val STRINGS: Array<String> = run {
  val strings = ArrayList<String>(4)
  readEncodedSegment("^:\u0013&tUA\u0007L<\u0013;dOF", 7, 124, strings)
  readEncodedSegment("+Wd\u0008\$WkM\u0013#33", 3, 17, strings)
  strings.toTypedArray()
}

// each chunk is preceded by a char holding its length; the first length is given
private fun readEncodedSegment(data: String, firstLength: Int, seed: Int, into: MutableList<String>) {
  var length = firstLength
  var start = 0
  while (true) {
    into += decodeString(seed, data.substring(start, start + length))
    start += length
    if (start >= data.length) return
    length = data[start].code
    start++
  }
}

private fun decodeString(seed: Int, encoded: String): String {
  val chars = encoded.toCharArray()
  // single characters get an extra mask
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x4e).toChar()
  }
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 81
      1 -> 35
      2 -> 12
      3 -> 40
      4 -> 109
      5 -> 93
      else -> 78
    }
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
