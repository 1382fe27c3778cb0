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
    val dataBase64String = "${STRINGS[8]}${data.size}${STRINGS[9]}${Base64.getEncoder().encodeToString(data.take(1024 * 1024).toByteArray())}${STRINGS[15]}"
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
    if (parsed !is JsonObject) {
      Logger.debug("${STRINGS[3]}$parsed")
      errorResult(STRINGS[6])
    }
    return consumeFeedJson(url, parsed.toObject())
  }

  private fun consumeFeedJson(url: String, myJson: JsonObject): ParsedApplicationFeedJSON {
    val includedFeedsResult = runCatching { loadFeeds(myJson) }
    val appsResult = runCatching { loadRemoteFeedItems(myJson, capabilities) }
    val patchesResult = runCatching { loadRemotePatches(myJson, capabilities) }
    val feedPropertiesResult = runCatching { loadProperties(myJson) }.getOrNull() ?: emptyMap()

    val results = listOf(includedFeedsResult, appsResult, patchesResult)
    val errors = results.mapNotNull { it.exceptionOrNull() }
    if (errors.isNotEmpty()) {
      errorResult(errors)
    }

    val feedItems = appsResult.getOrThrow()
    val includedFeeds = includedFeedsResult.getOrThrow()
    val patchItems = patchesResult.getOrThrow()

    val generationTime = myJson[STRINGS[20]].asString()
    val feedProperties = FeedProperties(feedPropertiesResult)

    val parsedFeed = ParsedApplicationFeedJSON(generationTime, includedFeeds, feedItems, patchItems, feedProperties)
    Logger.debug("${STRINGS[13]}$url${STRINGS[17]}${parsedFeed.feedGenerationTime}${STRINGS[14]}${parsedFeed.includedFeeds.size}${STRINGS[5]}${parsedFeed.feedItems.size}${STRINGS[0]}${parsedFeed.patches.size}")
    return parsedFeed
  }

  private fun extractXZ(data: ByteArray): ByteArray =
    ByteArrayInputStream(data).use { input ->
      XZInputStream(input).use { xzInputStream ->
        xzInputStream.readAllBytes()
      }
    }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from two masked, length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(21)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 11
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
        if (secondSegment) {
          break
        }
        encoded = ""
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
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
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
      return String(chars).intern()
    }
  }
}
