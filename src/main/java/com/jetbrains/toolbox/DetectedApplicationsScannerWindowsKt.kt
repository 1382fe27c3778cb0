/*
 * Builds the lookup that turns Visual Studio version keys into the version text shown in titles.
 * It uses its own 14-entry string table. The chunk format is the same as in the scanner's
 * companion, but the keys, single-char mask and position masks differ.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")

package com.jetbrains.toolbox

/**
 * Built once, when this file's class is initialised. It holds seven pairs, each mapping a table
 * entry to another entry. The scanner falls back to the raw key when a key has no pair here.
 */
val ourVsMarketingVersionsMap: Map<String, String> = run {
  val table = decodeStrings()
  mapOf(
    table[9] to table[11],
    table[4] to table[8],
    table[2] to table[0],
    table[1] to table[6],
    table[12] to table[3],
    table[7] to table[5],
    table[13] to table[10]
  )
}

/**
 * Both blobs start with a 4-character chunk. The first uses key 71 from slot 0, and the second
 * uses key 27 from where the first stopped. All 14 slots must be filled for the cast to hold.
 */
private fun decodeStrings(): Array<String> {
  val table = arrayOfNulls<String>(14)
  val next = readChunks("ET~\u001a\u0004FPa\u0019\u0004FVa\u0019\u0004ET~\u001e\u0004FUa\u0019\u0004ET~\u0010\u0004ET~\u001c", 4, 71, table, 0)
  readChunks("\u001a\u000e=E\u0004\u0019\u0008\"G\u0004\u001a\u0008=E\u0004\u0019\u0008!G\u0004\u0019\u0008\"E\u0004\u001a\u000d=E\u0004\u001a\u000f=E", 4, 27, table, next)
  @Suppress("UNCHECKED_CAST")
  return table as Array<String>
}

// each chunk after the first is preceded by a char holding its length
private fun readChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  var index = start
  var length = firstLength
  var position = 0
  while (true) {
    table[index++] = decode(key, unmask(blob.substring(position, position + length)))
    position += length
    if (position >= blob.length) return index
    length = blob[position].code
    position++
  }
}

private fun unmask(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  // A single-character chunk is xored with 0x50 here, not 0x64 as in the scanner's copy.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x50).toChar()
  }
  return chars
}

/**
 * Same scheme as the scanner's decode, but with different masks. For key 71 at index 0, the
 * effective value is 71 xor 48 = 119.
 */
private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 48
      1 -> 35
      2 -> 8
      3 -> 110
      4 -> 84
      5 -> 73
      else -> 80
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
