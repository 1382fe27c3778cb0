/*
 * Builds the form parameters for a refresh-token grant and an authorization-code exchange, and
 * passes each map with the download session to the inherited getToken. Parameter names and fixed
 * values come from a companion array decoded once at class load. The code exchange also sends the
 * inherited myCodeVerifier and myState.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OAuth2Token

/**
 * The base constructor takes clientId, redirectUrl, authUrl, scopes and tokenUrl, which is not the
 * order of this class's own parameters.
 */
class JbaOAuth2Client(authUrl: String, tokenUrl: String, clientId: String, redirectUrl: String, scopes: List<String>) :
  OAuth2Client(
    clientId,
    redirectUrl,
    authUrl,
    scopes,
    tokenUrl
  ) {

  override suspend fun getRefreshToken(
    session: DownloadSession,
    refreshToken: String,
  ): OAuth2Token? {
    val refreshConfig = mapOf(
      decodedStrings[6] to decodedStrings[16],
      decodedStrings[5] to redirectUrl,
      decodedStrings[9] to clientId,
      decodedStrings[12] to refreshToken
    )
    return getToken(session, refreshConfig)
  }

  override suspend fun getRequestToken(session: DownloadSession, code: String): OAuth2Token? {
    val tokenRequest = mapOf(
      decodedStrings[2] to decodedStrings[8],
      decodedStrings[1] to redirectUrl,
      decodedStrings[10] to clientId,
      decodedStrings[3] to myCodeVerifier,
      decodedStrings[13] to code,
      decodedStrings[11] to myState
    )
    return getToken(session, tokenRequest)
  }

  companion object {
    // Request parameter names and values are stored XOR-encoded and decoded once when the class loads.
    private val decodedStrings: Array<String> = decodeAll()

    private fun decodeAll(): Array<String> {
      val result = arrayOfNulls<String>(17)
      var count = 0
      // Returns the next free slot, so the second call writes its entries after this one's.
      count = decodeChunks(result, count, ")3Cs^M{#\u000c59S:Y[}3\u0003B!B\u000a .V=_aj>,R\u000d\$3S6tH{55Q:NL\u000622B NZ\u000c59S:Y[}3\u0003B!B\u000a .V=_aj>,R\u000622B NZ\u0012&)C;DLw==C:DPA\$3S6\u0009\$0^6EJA.8\u0009\$0^6EJA.8\u00054(V'N\u000d59Q!NMv\u0018(X8NP\u0004\$3S6", 8, 42)
      decodeChunks(result, count, "OW-Z5e\u0000RS>Q\u0006II9[5!\u000dNB*Z56\u000dcS#C5+", 11, 81)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Each chunk after the first is prefixed by a char holding its length.
    private fun decodeChunks(target: Array<String?>, startIndex: Int, data: String, firstLength: Int, key: Int): Int {
      var index = startIndex
      var length = firstLength
      var offset = 0
      while (true) {
        target[index++] = decode(key, toChars(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) return index
        // The code of the char right after an entry gives the next entry's length; e.g. code 12
        // makes the next entry the following 12 chars.
        length = data[offset].code
        offset++
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A one-char chunk gets an extra xor with 0x34 before the shared decode.
        chars[0] = (chars[0].code xor 0x34).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 chars and is combined with the call's key; e.g. index 9 gives 9
        // % 7 = 2, mask 29, so that char is xored with key xor 29.
        val mask = when (index % 7) {
          0 -> 109
          1 -> 118
          2 -> 29
          3 -> 121
          4 -> 1
          5 -> 20
          else -> 52
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }

}
