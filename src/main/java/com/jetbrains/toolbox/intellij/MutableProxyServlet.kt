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
      val decoded = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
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
            chunkLength = data[index].code
            if (!lastPart) continue@outer
          } else if (lastPart) {
            break@outer
          } else {
            data = ""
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

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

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

  val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger = Log.getLogger(javaClass)

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    val pair = handlers.asSequence().mapNotNull {
      it.mapUrl(clientRequest.requestURI)?.let { url -> url to it }
    }.firstOrNull()

    if (pair == null) {
      TinyLogger.warn { strings[24] + clientRequest.method + ' ' + clientRequest.requestURI }
      return null
    }

    val (targetUrl, handler) = pair
    val elapsed = durationTracer
    val authToken = try {
      handler.authToken
    } catch (e: Throwable) {
      clientRequest.setAttribute(strings[3], true)
      TinyLogger.warn(e) { strings[10] + handler + strings[2] + e.message }
      return null
    }

    if (authToken != null) {
      clientRequest.setAttribute(strings[18], authToken)
    }

    TinyLogger.info { strings[26] + clientRequest.method + ' ' + clientRequest.requestURI + strings[5] + targetUrl + ' ' + (if (authToken != null) strings[28] + elapsed() + ')' else strings[6]) + '[' + handler.feedItemInfo + ']' }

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

  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    when (clientRequest.getAttribute(strings[17])) {
      null -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
      else -> sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
    }
  }

  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    (clientRequest.getAttribute(strings[21]) as? String)?.let { proxyRequest.header(strings[9], it) }
  }

}
