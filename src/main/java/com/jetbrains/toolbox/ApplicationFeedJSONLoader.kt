/*
 * Turns a downloaded feed blob into a ParsedApplicationFeedJSON. parse checks the signature
 * through SignatureManager, unpacks the returned payload as XZ, parses the UTF-8 text as JSON and
 * requires an object. consumeFeedJson then pulls out the included feeds, apps, patches, properties
 * and generation time. Each stage reports its failure through errorResult, using messages built
 * from the companion's string table, which is rebuilt once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.ByteArrayInputStream
import java.util.Base64

class ApplicationFeedJSONLoader(private val signatures: SignatureManager, private val capabilities: Capabilities) {

  fun parse(url: String, data: ByteArray): ParsedApplicationFeedJSON {
    // Signature errors record the full input size but encode only the first 1024 * 1024 bytes as
    // Base64, so a 3 MiB blob still adds only about 1.4 million characters to the message.
    val dataBase64String = "${STRINGS[8]}${data.size}${STRINGS[9]}${Base64.getEncoder().encodeToString(data.take(1024 * 1024).toByteArray())}${STRINGS[15]}"
    // The verified payload, not the raw input, is decompressed. Because errorResult's result is
    // used here as the ByteArray, it must end parse rather than yield a value.
    val payload = try {
      signatures.verify(data)
    } catch (e: Throwable) {
      errorResult("$dataBase64String${STRINGS[12]}${e.message}", e)
    }

    val xzErrorPrefix = STRINGS[18]
    val decompressed = try {
      extractXZ(payload)
    } catch (e: Throwable) {
      errorResult("$xzErrorPrefix${STRINGS[4]}${e.message}", e)
    }

    val parsed = try {
      jsonx.parseToJsonElement(String(decompressed, Charsets.UTF_8))
    } catch (e: Throwable) {
      Logger.debug(e, "${STRINGS[1]}${e.message}")
      errorResult("${STRINGS[7]}${e.message}", e)
    }
    // Valid JSON that is an array or a primitive still fails here; only an object continues.
    if (parsed !is JsonObject) {
      Logger.debug("${STRINGS[3]}$parsed")
      errorResult(STRINGS[6])
    }
    return consumeFeedJson(url, parsed.toObject())
  }

  private fun consumeFeedJson(url: String, myJson: JsonObject): ParsedApplicationFeedJSON {
    // Each loader runs in its own runCatching so one failure does not hide the others. If apps and
    // patches both throw, both exceptions reach errorResult together.
    val includedFeedsResult = runCatching { loadFeeds(myJson) }
    val appsResult = runCatching { loadRemoteFeedItems(myJson, capabilities) }
    val patchesResult = runCatching { loadRemotePatches(myJson, capabilities) }
    // Properties are optional: a failure or a null result becomes an empty map instead of an
    // error.
    val feedPropertiesResult = runCatching { loadProperties(myJson) }.getOrNull() ?: emptyMap()

    val results = listOf(includedFeedsResult, appsResult, patchesResult)
    val errors = results.mapNotNull { it.exceptionOrNull() }
    if (errors.isNotEmpty()) {
      errorResult(errors)
    }

    // These values are unwrapped only after the combined error check above.
    val feedItems = appsResult.getOrThrow()
    val includedFeeds = includedFeedsResult.getOrThrow()
    val patchItems = patchesResult.getOrThrow()

    val generationTime = myJson[STRINGS[20]].asString()
    val feedProperties = FeedProperties(feedPropertiesResult)

    val parsedFeed = ParsedApplicationFeedJSON(generationTime, includedFeeds, feedItems, patchItems, feedProperties)
    Logger.debug("${STRINGS[13]}$url${STRINGS[17]}${parsedFeed.feedGenerationTime}${STRINGS[14]}${parsedFeed.includedFeeds.size}${STRINGS[5]}${parsedFeed.feedItems.size}${STRINGS[0]}${parsedFeed.patches.size}")
    return parsedFeed
  }

  /**
   * Reads the whole XZ stream into memory. use closes both streams even if decoding throws.
   */
  private fun extractXZ(data: ByteArray): ByteArray =
    ByteArrayInputStream(data).use { input ->
      XZInputStream(input).use { xzInputStream ->
        xzInputStream.readAllBytes()
      }
    }

  companion object {
    /**
     * Filled once when the companion initialises; the indexes used above must stay within the 21
     * slots.
     */
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from two masked, length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      // The unchecked cast at the end relies on the two segments filling every one of these 21
      // slots.
      val table = arrayOfNulls<String>(21)
      var count = 0
      var encoded = "z|\u0007~8\u0017\"3/M?\u001a\u00109\u0012{l>\u0019\u0019\u0012W{#\u00119v2\u0018kl\u0004+\$/\u0012%l\u000a\u00109\u0012{l\u0017\"3?\u001c\u001c\u00109\u0012{l\u0006%9(Wv?T\$9(W~\"T%46\u0012|8Nj\u0002l|\u000bz|\u0012q8\u0006#3/M?\u001e\u00024\u0012?*\u0011/2|\u0005p#\u0000j?/Wq#\u0000j72Wp.\u001e/5(\u0016\u00024\u0012?*\u0011/2|\u001ell\u001a%\"|=L\u0003:pv\u000b\u00109\u0012{l\u0010+\"=W7\u000fv>\u000ek)\u0007fv>\u0016l)B~v"
      var length = encoded.length
      var chunkLength = 11
      // offset starts at -1 so the increment lands on 0, and the character after each chunk gives
      // the next chunk's length. For example, the first chunk spans 0 to 10, offset becomes 11,
      // the char at 11 sets the length, and the next chunk starts at 12.
      var offset = -1
      var key = 87
      var secondSegment = false
      while (true) {
        offset++
        table[count++] = decode(key, unmaskSingleChar(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = encoded[offset].code
          continue
        }
        // The first exhaustion switches to the second segment, with key 52 and starting length 10;
        // the second ends the loop.
        if (secondSegment) {
          break
        }
        encoded = "SZq\u0018\u000fr[GPf\u000asZq\u0018\u000fgHGLq\u0016\u0015Vg\\Ax]\u0015L}\u001bArM\u0015M}\u001bGc\u0013\u0015\u0005sZq\u0018\u000f\u0012\u0019\u001f}\u0012L{\\QZp\\IrLQL.\\\u0001\u0001\u000bsZq\u0018\u000f{FT[q\u000e\u000b\u0015Xq\u0012JeHAZp\\\u0016v^z\u0012@c\u0009@Qd\u001dL|\u0009AWq\\IrLQ\u000bsZq\u0018\u000fd]TKa\u000f\u0009RZz\u0019]v]P["
        length = encoded.length
        chunkLength = 10
        offset = -1
        key = 52
        secondSegment = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unmaskSingleChar(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-character chunks get this extra XOR with 0x1d before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 characters. With key 87, index 0 is XORed with 87 xor 1 = 86,
        // and index 7 reuses 86.
        val mask = when (index % 7) {
          0 -> 1
          1 -> 11
          2 -> 32
          3 -> 72
          4 -> 27
          5 -> 35
          else -> 29
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // intern makes equal strings share a single instance.
      return String(chars).intern()
    }
  }
}
