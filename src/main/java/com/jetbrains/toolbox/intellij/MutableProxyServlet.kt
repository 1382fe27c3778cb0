/*
 * A Jetty proxy servlet that forwards each request to the first registered handler whose URL
 * mapping accepts the request path. rewriteTarget asks the handlers in list order, reads the
 * winning handler's auth token, stores it as a request attribute and returns the target URL.
 * addProxyHeaders later copies a string request attribute into a header on the outgoing request.
 * When rewriteTarget returns null, onProxyRewriteFailed picks the error status from whether a
 * request attribute is present. Handlers may be added or removed while requests are in flight.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.durationTracer
import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger
import org.tinylog.Logger as TinyLogger

class MutableProxyServlet : ProxyServlet() {
  companion object {
    // String table, decoded chunk by chunk from the packed data
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Exactly 31 entries must be produced; fewer would leave nulls behind the unchecked cast,
      // and more would overflow the array.
      val decoded = arrayOfNulls<String>(31)
      var count = 0
      // Each entry is preceded by a char whose code is that entry's length, except the first,
      // whose length is the initial chunkLength.
      var data = "b;8B\u000f\u0006y:#TK\u000f\u00026t\u0011|&9_WEEc?3Ih\u000aX`12\u00026t\u0004,yh\u0007\u000e{=\"OA\u001eE, 9LK\u0005\u0011\u0002 t\u0006y:#TK\u000f\u000dM!\"OA\u0019Xv5\"NA\u0005\u0018O58IA\u001f\u0011k1\"\u0007Z\u0003T, 9LK\u0005\u0011c2v\u0005,29U\u000e\u0006y:#TK\u000f\u0006y:#TK\u000f\u00015\u0006y:#TK\u000f\u0006y:#TK\u000f\u0011|&9_WEEc?3Ih\u000aX`12\u0013|&9_WEPy >H\\\u0002Km ?H@\u0006y:#TK\u000f\u0006y:#TK\u000f\u0013|&9_WEPy >H\\\u0002Km ?H@\u0006y:#TK\u000f\u0006y:#TK\u000f!B;vWB\u001eVe:vUK\u001b^\u007f=\"H\\\u0012\u0011d58CB\u000eC,29U\u000e\u0006y:#TK\u000f\u0006\\&9_WK\u000bD17CK\u0019B,;0\u0007\u0011{=\"O\u000e\u001f^g18\u0007\u0006\u001f^c?v"
      var dataLength = data.length
      var chunkLength = 5
      var index = -1
      outer@ while (true) {
        var key = 53
        index++
        var chunk = data.substring(index, index + chunkLength)
        var lastPart = false
        while (true) {
          decoded[count++] = decode(key, unmask(chunk))
          index += chunkLength
          if (index < dataLength) {
            // For example, with chunkLength 5 the first entry spans 0..4, index becomes 5 and
            // data[5] gives the next length; the index++ before the next substring skips that
            // length char.
            chunkLength = data[index].code
            if (!lastPart) continue@outer
          } else if (lastPart) {
            break@outer
          } else {
            // Once the first segment runs out, decoding switches to this second segment with key
            // 15; lastPart keeps the inner loop on it until it is exhausted.
            data = "b\u0006\u0005n47bZ\u0002\u0009o4%nN\u001aLtgqeS\u0018\u0009o4\"cY\u0019\u00023\u0006C\u0000\u0019nq5"
            dataLength = data.length
            chunkLength = ' '.code
            index = -1
          }
          key = 15
          index++
          chunk = data.substring(index, index + chunkLength)
          lastPart = true
        }
      }
      decoded as Array<String>
    }

    /**
     * Only one-char chunks are changed: their single char is xored with 4 before decode.
     */
    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with key xor a mask cycling on position mod 7, e.g. position 0 under key
     * 53 uses 53 xor 57 = 12; results are interned so equal entries share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 57
          1 -> 97
          2 -> 99
          3 -> 18
          4 -> 27
          5 -> 94
          else -> 4
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Copy-on-write, so rewriteTarget iterates a stable snapshot while other threads change the
   * list; earlier handlers win.
   */
  val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger = Log.getLogger(javaClass)

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    // The lazy sequence stops calling mapUrl at the first handler that returns a URL, pairing that
    // URL with its handler.
    val pair = handlers.asSequence().mapNotNull {
      it.mapUrl(clientRequest.requestURI)?.let { url -> url to it }
    }.firstOrNull()

    // No handler matched; returning null makes Jetty treat the rewrite as failed and call
    // onProxyRewriteFailed.
    if (pair == null) {
      TinyLogger.warn { strings[24] + clientRequest.method + ' ' + clientRequest.requestURI }
      return null
    }

    val (targetUrl, handler) = pair
    val elapsed = durationTracer
    // Any Throwable from the handler's token supplier marks the request with an attribute and
    // aborts the proxying by returning null.
    val authToken = try {
      handler.authToken
    } catch (e: Throwable) {
      clientRequest.setAttribute(strings[3], true)
      TinyLogger.warn(e) { strings[10] + handler + strings[2] + e.message }
      return null
    }

    // A null token leaves no attribute, so no auth header is added later.
    if (authToken != null) {
      clientRequest.setAttribute(strings[18], authToken)
    }

    TinyLogger.info { strings[26] + clientRequest.method + ' ' + clientRequest.requestURI + strings[5] + targetUrl + ' ' + (if (authToken != null) strings[28] + elapsed() + ')' else strings[6]) + '[' + handler.feedItemInfo + ']' }

    // Built only when debug logging is enabled; every value of every header is appended, then
    // surrounding whitespace and commas are stripped.
    TinyLogger.debug {
      buildString {
        append(strings[27] + clientRequest.method + strings[11] + handler.feedItemInfo + strings[4])
        for (name in clientRequest.headerNames) {
          for (value in clientRequest.getHeaders(name)) {
            append(name + strings[14] + value + strings[7])
          }
        }
      }.trim().trim(',')
    }
    return targetUrl
  }

  /**
   * 406 when the attribute is absent, 503 when it is set.
   */
  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    when (clientRequest.getAttribute(strings[17])) {
      null -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
      else -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
    }
  }

  /**
   * Does not call super, so the base class's Via and forwarding headers are not added; only a
   * String-typed attribute is copied.
   */
  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    (clientRequest.getAttribute(strings[21]) as? String)?.let { proxyRequest.header(strings[9], it) }
  }

}
