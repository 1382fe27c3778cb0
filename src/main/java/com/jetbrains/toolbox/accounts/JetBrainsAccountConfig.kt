/*
 * Builds the sign-in configuration. getOAuthUrl downloads a small XML config through a new
 * download session under a hidden progress, then getOAuthUrlFromConfig parses it and returns one
 * attribute of the first element whose two attributes match expected values. If the download
 * fails, ends in a status other than Downloaded, or parsing throws, the code logs the problem and
 * returns a fixed fallback value, so callers always get a string. Every URL, tag, attribute, log
 * text and fallback comes from the companion's strings table.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.util.FileUtil

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

class JetBrainsAccountConfig(
  private val progressManager: ProgressManager,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager
) {

  /**
   * Returns the URL read from the remote config, or a fixed fallback when the download does not
   * finish as Downloaded or anything throws.
   */
  suspend fun getOAuthUrl(): String {

    val oauthConfigUrl = strings[3]
    val downloadSession = downloadManager.createSession()
    val progress = progressManager.createProgress(strings[10], ActionProgress.ProgressType.HIDDEN)
    try {
      // The inner try catches anything thrown by the download or by getOAuthUrlFromConfig and
      // turns it into a logged fallback value.
      return try {
        val response = downloadSession.getAsync(oauthConfigUrl, null, 10 * FileUtil.KB, progress)
        // The response is a pair: the first part is the download status and the second is the
        // bytes passed to the parser.
        val status = response.first
        val data = response.second
        if (status is DownloadResult.Downloaded) {
          getOAuthUrlFromConfig(data)
        } else {
          Logger.warn("${strings[17]}$oauthConfigUrl${strings[5]}$status")
          strings[14]
        }
      } catch (e: Throwable) {
        Logger.warn(strings[0] + e.message)
        strings[4]
      }
    } finally {
      // Runs on success, fallback and exception alike, so the hidden progress is always released.
      progress.deleteLater()
    }
  }

  fun getOAuthClientId(): String {
    return strings[13]
  }

  fun getJbaBaseUrl(): String {
    return strings[2]
  }

  /**
   * Returns the chosen attribute of the first matching element. If nothing matches, the function
   * ends in errorResult, which cannot return normally because this String function has no final
   * return.
   */
  fun getOAuthUrlFromConfig(data: ByteArray): String {
      val factory = DocumentBuilderFactory.newInstance()
      // The config is downloaded, so external entities and DTDs are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      factory.isExpandEntityReferences = false
      val documentBuilder = factory.newDocumentBuilder()
      try {
        val doc = ByteArrayInputStream(data).use { documentBuilder.parse(it) }
        val ides = doc.getElementsByTagName(strings[9])
        for (i in 0..ides.length) {
          val node = ides.item(i)
          // Both attributes must equal their expected table entries, and the first such element
          // wins over any later duplicates.
          if (node is Element && node.getAttribute(strings[1]) == strings[8] &&
            node.getAttribute(strings[18]) == strings[12]
          ) {
            return node.getAttribute(strings[21])
          }
        }
      } catch (e: Throwable) {
        // Passes the parse failure on as the cause, and getOAuthUrl catches whatever this throws
        // and falls back.
        errorResult(strings[22] + e.message, e)
      }
      errorResult(strings[20])
    }

  companion object {
    // Strings are stored masked and decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * Rebuilds the table from two packed sources, each a run of chunks. Every chunk after the
     * first is preceded by one character whose code gives that chunk's length. Chunks from the
     * first source use key 50 and those from the second use key 89, and the results are stored in
     * order.
     */
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(23)
      var count = 0
      var source = "#;!\u001a\u0018\u000bC\u0012?.\u0010W\u000b\u000b\u0005z.\u0017\u0014\u0010\u0016\u000e.o\u0017\u0018\u0011\u0005\u0009=\u0004\u000e;\"\u0011#\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009R.\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009RO9 \u001a\u0011\u0016\u0004N\"\"\u0018)\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009RO5.\u0001\u0003\u0017\u000a[z.\u001a\u0004\u0008\u0006\u0012`o"
      var length = "#;!\u001a\u0018\u000bC\u0012?.\u0010W\u000b\u000b\u0005z.\u0017\u0014\u0010\u0016\u000e.o\u0017\u0018\u0011\u0005\u0009=\u0004\u000e;\"\u0011#\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009R.\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009RO9 \u001a\u0011\u0016\u0004N\"\"\u0018)\u0008.;\u0004\u0004ELO)*\u0006\u0001\u0016\u0000\u0005)a\u001d\u0019\u0009\u0002\u000c3+[\u0016\u001c\u0000\u000f/!\u0000X\u0009RO5.\u0001\u0003\u0017\u000a[z.\u001a\u0004\u0008\u0006\u0012`o".length
      var chunkLength = '\u001e'.code
      var offset = -1
      outer@ while (true) {
        var key = 50
        offset++
        var chunk = source.substring(offset, offset + chunkLength)
        // Stage is -1 while reading the first source and 0 for the second, and in stage 0 running
        // out of input returns the table.
        var stage = -1
        while (true) {
          val value = decode(key, unmask(chunk))
          if (stage == 0) {
            decoded[count++] = value
            offset += chunkLength
            if (offset < length) {
              chunkLength = source[offset].code
            } else {
              // The cast assumes the chunks filled every one of the 23 slots.
              @Suppress("UNCHECKED_CAST")
              return decoded as Array<String>
            }
          } else {
            decoded[count++] = value
            offset += chunkLength
            if (offset < length) {
              chunkLength = source[offset].code
              continue@outer
            }
            // Once the first source is used up, decoding moves to the second source with its own
            // first chunk length and continues in stage 0.
            source = "xAEmy\u0006~_Qlyp\u0005dPQkt\u0007xTViuwm\u001aYTE{uzo+ELz<ukh^Qqh4kd_Bv{\u0008e^P?igmo\u0006{DFsuw\u000coTRks{dx\u001cEol)cEPoo.'\$BAmj}knB\u000avrbigX@0}wkdDJk3b9\$^Ejh|\u0006~_Qlyp\u0006~_Qlyp#HPJqs`(o^Sqp{io\u0011Pwy4ihRKjr`(h^Jyus(\u0004`XJ{\u0006~_Qlyp(_YA?}wkdDJk<wgeWMx<zifTW?r{(DpQkt4{nCRzn\u0003~CH\u001b^_Vz}pii]A?}wkdDJk<wgeWMx&4"
            length = "xAEmy\u0006~_Qlyp\u0005dPQkt\u0007xTViuwm\u001aYTE{uzo+ELz<ukh^Qqh4kd_Bv{\u0008e^P?igmo\u0006{DFsuw\u000coTRks{dx\u001cEol)cEPoo.'\$BAmj}knB\u000avrbigX@0}wkdDJk3b9\$^Ejh|\u0006~_Qlyp\u0006~_Qlyp#HPJqs`(o^Sqp{io\u0011Pwy4ihRKjr`(h^Jyus(\u0004`XJ{\u0006~_Qlyp(_YA?}wkdDJk<wgeWMx<zifTW?r{(DpQkt4{nCRzn\u0003~CH\u001b^_Vz}pii]A?}wkdDJk<wgeWMx&4".length
            chunkLength = '\u0005'.code
            offset = -1
          }
          key = 89
          offset++
          chunk = source.substring(offset, offset + chunkLength)
          stage = 0
        }
      }
    }

    /**
     * Only a one-character chunk is changed here, by an extra XOR with 0x51. Longer chunks are
     * returned unchanged.
     */
    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
      }
      return chars
    }

    /**
     * XORs each character with the key combined with a mask chosen by index modulo 7, so the masks
     * repeat every seven characters. For example, index 9 gives 9 % 7 = 2, so it uses mask 125.
     * The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 82
          1 -> 104
          2 -> 125
          3 -> 70
          4 -> 69
          5 -> 77
          else -> 81
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
