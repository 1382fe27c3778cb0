/*
 * A routing entry that maps request paths under a per-handler prefix onto a target base URL and
 * supplies an authorization value on demand. mapUrl strips slashes, removes matches of a pattern,
 * requires the prefix and joins the remaining sub-path to the target. Without an explicit prefix,
 * a dash-free random UUID gives each handler its own path. The token supplier runs on every read
 * of authToken.
 */
package com.jetbrains.toolbox.intellij

import java.util.UUID

class PluginRepositoryHandler(
  val feedItemInfo: String,
  val targetUrl: String,
  private val authorizationHeaderValue: () -> String?,
  private val handlerPrefixNoSlashes: String = UUID.randomUUID().toString().replace("-", "")
) {
  /**
   * Same prefix with one leading slash, used here only in toString.
   */
  val handlerPrefix: String = "/" + handlerPrefixNoSlashes

  fun mapUrl(requestUrl: String?): String? {
    return requestUrl?.trim('/')?.replace(Regex(strings[5]), "")?.trimPrefixOrNull(handlerPrefixNoSlashes)?.trim('/')
      ?.let { subPath -> targetUrl.trimEnd('/') + '/' + subPath }
  }

  /**
   * Calls the supplier on each read; its exceptions reach the caller, which the servlet catches.
   */
  val authToken: String?
    get() = authorizationHeaderValue.invoke()

  private fun String.trimPrefixOrNull(prefix: String) = when {
    startsWith(prefix) -> substring(prefix.length)
    else -> null
  }

  override fun toString(): String = strings[2] + feedItemInfo + ' ' + targetUrl + strings[7] + handlerPrefix + ')'

  companion object {
    // String table, decoded chunk by chunk from the packed data
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Same layout as the servlet's table: 10 entries, first chunk 12 chars under key 19, second
      // segment under key 81 starting with a 53-char chunk ('5'.code).
      val decoded = arrayOfNulls<String>(10)
      var count = 0
      var data = "[\u001b<n=\u0003zZ\u00101i+\u0006[\u001b<n=\u0003\u0018~\u0019<z1\u0009\u0008K\u0005&n1\u00135\\\u000c\u0001|6\u00036K\u0007a\u0006[\u001b<n=\u0003\u0006[\u001b<n=\u0003\u000ap\u0005%h?\u000e4]Zb\u0006[\u001b<n=\u0003\u0009\u0002U9o=\u00013VH\u0006[\u001b<n=\u0003"
      var dataLength = data.length
      var chunkLength = 12
      var index = -1
      outer@ while (true) {
        var key = 19
        index++
        var chunk = data.substring(index, index + chunkLength)
        var lastPart = false
        while (true) {
          decoded[count++] = decode(key, unmask(chunk))
          index += chunkLength
          if (index < dataLength) {
            chunkLength = data[index].code
            if (!lastPart) continue@outer
          } else if (lastPart) {
            break@outer
          } else {
            data = "8_b,:Cq\u0000[n-:Q}\u0014C+0|\u0005l\u0004R+7{K|\u0000Ry\u007fnDz\u0000R+6i\u0005v\u0009An-:Vp\u0003@eq"
            dataLength = data.length
            chunkLength = '5'.code
            index = -1
          }
          key = 81
          index++
          chunk = data.substring(index, index + chunkLength)
          lastPart = true
        }
      }
      decoded as Array<String>
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      // One-char chunks are xored with 0x49 before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x49).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 61
          1 -> 102
          2 -> 90
          3 -> 14
          4 -> 75
          5 -> 116
          else -> 73
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
