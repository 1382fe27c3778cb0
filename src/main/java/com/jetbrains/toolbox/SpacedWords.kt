/*
 * Builds five strings when the object is first used, by XOR-unmasking two packed literals. items()
 * lazily yields four of them with single spaces between, so joining the sequence gives one spaced
 * phrase.
 */
package com.jetbrains.toolbox

internal object SpacedWords {
  fun items(): Sequence<String> = sequence {yield(strings[3]);yield(" ");yield(strings[4]);yield(" ");yield(strings[0]);yield(" ");yield(strings[2])} 
  private val strings = buildStrings()
  private fun buildStrings(): Array<String> {
    fun decodeString(i: Int, cs: CharArray): String {
      val length = cs.size
      var i2 = 0
      while (i2 < length) {
        // Each char is XORed with the part key combined with a mask picked by position mod 7; e.g.
        // position 9 uses 9 % 7 = 2, so mask 28.
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
          0 -> 116
          1 -> 87
          2 -> 28
          3 -> 125
          4 -> 66
          5 -> 58
          else -> 62
        })).toChar()
        i2++
      }
      return String(cs).intern()
    }
    fun toCodeUnits(str: String): CharArray {
      val cs = str.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 62).toChar()
      }
      return cs
    }
    val strings = arrayOfNulls<String>(5)
    var stringIndex = 0
    var str = "jL"
    var length = str.length
    var count = 2
    var index = -1
    var key = 107
    var lastPart = false
    // Two parts of length-prefixed items, each decoded with its own key
    while (true) {
      index++
      val item = str.substring(index, index + count)
      strings[stringIndex++] = decodeString(key, toCodeUnits(item))
      index += count
      // The first literal is one item: index 0, count 2, then index 2 equals its length. Control
      // then moves to the second literal, which splits into four items, so all five slots are
      // filled.
      if (index < length) {
        count = str[index].code
        continue
      }
      if (lastPart) break
      str = "wY\u0012\u0004pT\u000dk\u0005bZ\u0011sS\u0003eP\u000a"
      length = str.length
      count = 3
      index = -1
      key = 98
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
  }
}
