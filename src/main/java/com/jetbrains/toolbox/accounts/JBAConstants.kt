/*
 * Holds the base, config, OAuth fallback and assets URLs, the OAuth client ID, the redirect URL
 * and the scopes. These are read from thirteen strings that are XOR-unmasked from two packed
 * literals when the object initializes. Getters just index that array, while the redirect URL and
 * scope list are assembled from several slots on each access.
 */
package com.jetbrains.toolbox.accounts

object JBAConstants {
  val JBA_BASE_URL: String get() = strings[10]
  val JBA_CONFIG_URL: String get() = strings[6]
  val JBA_OAUTH_FALLBACK_URL: String get() = strings[11]
  val JBA_OAUTH_CLIENT_ID: String get() = strings[3]
  /**
   * Concatenates four slots with no separator, building a new string on every read.
   */
  val JBA_OAUTH_REDIRECT_URL: String get() = sequenceOf(strings[2], strings[8], strings[7], strings[0]).joinToString("")
  val JBA_ASSETS_URL_PATH: String get() = strings[12]
  val JBA_OAUTH_SCOPES: List<String> get() = sequenceOf(strings[1], strings[4], strings[9], strings[5]).toList()
  private val strings = buildStrings()
  private fun buildStrings(): Array<String> {
    fun decodeString(i: Int, cs: CharArray): String {
      val length = cs.size
      var i2 = 0
      while (i2 < length) {
        // Each char is XORed with the part key combined with a mask picked by index mod 7; e.g.
        // index 3 uses mask 15.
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
        // A one-char item gets an extra XOR with 106 before the positional unmasking.
        cs[0] = (cs[0].code xor 106).toChar()
      }
      return cs
    }
    val strings = arrayOfNulls<String>(13)
    var stringIndex = 0
    var str = "\u0003yl\u000di\u0006Ch|\u0017h\u0005\u0008H}o\u000dn\u000ep_\u000cH}o\u000dn\u000ep_5x\u0009q\u0007\\jv\u001fh\u000dy\u000eC~\u007f\u0015h\u000fysyz\u001ad\u0012o.Dlm\u0009r[3\u0003k|\u000bw\u0008\u007fIk7\u0010o\u0017}@q}V`\u0002\u007fCmw\u000d.\u0017-\u0003{v\u0017g\u0008{\u0002`t\u0015\u0007M{z\u0016t\u000fh\u0003\u001676\u0005Iux\u0010m"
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
        // After each item, the next char gives the following item's length. The first part starts
        // with count 5, so chars 0 to 4 form item one and char 5 holds the next count.
        count = str[index].code
        continue
      }
      if (lastPart) break
      str = "3\u001b\u001a~\u0005,Dt\u001c\u000b|\u0000\u007f\u0008>\u001c@g\u0018`\u000a7\u0006\u000a!\u0017u\u00084\u001a\u0000zY`Z)3\u001b\u001a~\u0005,Dt\u001c\u000b|\u0000\u007f\u0008>\u001c@g\u0018`\u000a7\u0006\u000a!\u0017u\u00084\u001a\u0000zY`Zt\u0000\u000f{\u0002~\u0007t\u000e\u001d}\u0013b\u0018"
      length = str.length
      // The second part's first item is 35 chars long and is unmasked with key 1.
      count = '#'.code
      index = -1
      key = 1
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
  }
}
