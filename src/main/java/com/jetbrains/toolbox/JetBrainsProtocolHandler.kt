/*
 * Routes a protocol URL to the first registered handler that accepts it. The handle method parses
 * the text as a URI and stops with a log message if parsing fails or the scheme differs from the
 * expected one. It then asks each handler in list order through canHandle and passes the URI to
 * the first match. The log messages and the expected scheme come from a companion array that is
 * decoded once when the class loads.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * List order matters: when several handlers accept the same URI, the earliest one wins.
 */
class JetBrainsProtocolHandler(
  private val protocolHandlers: List<ProtocolHandler>
) {
  suspend fun handle(protocolUrl: String) {
    // Any Throwable from the URI constructor is logged as a warning and ends the call, so a
    // malformed URL never propagates an exception to the caller.
    val url = try {
      URI(protocolUrl)
    }
    catch (e: Throwable) {
      Logger.warn(messages[1] + e.message)
      return
    }

    // The scheme comparison is exact and case-sensitive; a URI without a scheme has a null scheme,
    // which never equals the string, so it is rejected too.
    if (url.scheme != messages[3]) {
      Logger.info(messages[4] + url.scheme)
      return
    }
    // If no handler accepts the URI, the full original text is logged as an error and nothing else
    // happens.
    val handler: ProtocolHandler? = protocolHandlers.find { it.canHandle(url) }
    if (handler == null) {
      Logger.error(messages[0] + protocolUrl)
      return
    }
    handler.handle(url)
  }

  companion object {
    // Strings of this class are kept encoded and decoded once when the class is loaded
    private val messages = decodeStrings()

    // Each block starts with a chunk of the given length; every further chunk is preceded by a char holding its length
    private fun decodeStrings(): Array<String> {
      // The five slots must match the total chunk count of both blocks.
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("Q`qKBC\\aj9K\\W\u0010hgwA\u000c\u0012Jam\u000aM\u0007FebpN\u000cKYje#\u000a", 19, 78), Triple("817\u0017\u0006H\u0010%\$\u0008/\$ \u0011\u000c\u0007\u00138\u0015\u000a/9\u0011\u000b\u000d\u000dk-?\u000b\u0008H\u000c()3\u0008\u0006R_", 9, 1))) {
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

    /**
     * The single-char chunk XOR is 0x7e, and each char is XORed with the key XORed with a mask
     * picked by index modulo 7.
     */
    private fun decodeString(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7e).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 74
          1 -> 64
          2 -> 87
          3 -> 100
          4 -> 98
          5 -> 105
          else -> 126
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
