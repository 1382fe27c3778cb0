/*
 * Turns a parsed JSON document into settings: a property map, feed locations, remote feed items
 * and remote patches. Every JSON key is read from the private table `strings`, which
 * `buildStrings` fills once when this file's top-level state is first initialised. The item and
 * patch loaders drop entries for another OS or with compatibility issues reported by
 * `Capabilities`, then drop entries whose decoded object fails `isValid`. A missing top-level key
 * gives an empty result; a value of the wrong JSON type goes to `errorResult`.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

@Suppress(names = ["EXPERIMENTAL_API_USAGE"])
fun loadProperties(myJson: JsonObject): Map<String, String> {
    return (myJson[strings[8]] as? JsonArray)?.mapNotNull jsonElement@ {
        val name = it.get(strings[3])?.asText() ?: return@jsonElement null
        val value = it.get(strings[6])?.asText() ?: return@jsonElement null
        if (name.isBlank() || value.isBlank()) {
            return@jsonElement null
        }

        name to value
    }?.toMap() ?: emptyMap()
}

fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
    // A missing key gives an empty list, but a present non-array value or a non-object element
    // goes to `errorResult`. Entries with no URL or an empty one are skipped, and the
    // authenticator is null unless its field exists.
    return myJson[strings[1]]?.let {
        (it as? JsonArray ?: errorResult(strings[20])).mapNotNull jsonObject@ { element ->
            val obj = element as? JsonObject ?: errorResult(strings[21])

            val url = obj[strings[18]]?.asText()
                ?.takeIf { url -> url.isNotEmpty() }
                ?: return@jsonObject null

            FeedLocation(
                url,
                obj[strings[4]]?.let { auth -> jsonx.decodeFromJsonElement(Authenticator.serializer(), auth) }
            )
        }
    } ?: emptyList()
}

/**
 * On Windows, Linux or macOS only the one matching name is accepted; if none of those flags is
 * set, every value passes.
 */
private fun acceptOS(os: String): Boolean {
    if (OS.isWindows && os != strings[16]) return false
    if (OS.isLinux && os != strings[9]) return false
    return !OS.isMac || os == strings[10]
}

private fun acceptOS(os: RemoteOs): Boolean {
    if (OS.isWindows && os != RemoteOs.Windows) return false
    if (OS.isLinux && os != RemoteOs.Linux) return false
    return !OS.isMac || os == RemoteOs.MacOs
}

fun loadRemoteFeedItems(myJson: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
    // Without this marker key the document yields no items, even if the item array exists.
    if (!myJson.containsKey(strings[17])) return emptyList()
    val items = myJson[strings[23]] as? JsonArray ?: errorResult(strings[22])
    return items.mapNotNull jsonItem@ {
        val obj = it as? JsonObject ?: errorResult(strings[12])
        // A missing OS field becomes an empty string, which `acceptOS` then judges like any other
        // name.
        val os = obj[strings[11]]?.get(strings[19])?.asText() ?: ""
        if (!acceptOS(os)) return@jsonItem null

        // The OS and compatibility checks read raw JSON, so entries they reject are never fully
        // decoded.
        val compat = obj[strings[15]]?.get(strings[2])?.jsonObject ?: JsonObject(emptyMap())
        val incompatibilityReason = capabilities.checkCompatibilityIssues(compat)
        if (incompatibilityReason.isNotEmpty()) {
            return@jsonItem null
        }

        val feed = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), it)

        if (!feed.isValid()) {
            // Invalid items are logged and skipped rather than failing the whole load.
            Logger.error(strings[13] + feed)
            return@jsonItem null
        }

        feed
    }
}

fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
    return (myJson[strings[7]] as? JsonArray)?.mapNotNull jsonItem@ {
        val compat = it.get(strings[14])?.jsonObject ?: JsonObject(emptyMap())
        val incompatibilityReason = capabilities.checkCompatibilityIssues(compat)

        if (incompatibilityReason.isNotEmpty()) {
            return@jsonItem null
        }

        val patch = jsonx.decodeFromJsonElement(RemotePatchItem.serializer(), it)

        // OS and validity are checked only after decoding, because both are read from the decoded
        // patch.
        return@jsonItem patch.takeIf { acceptOS(patch.os) && patch.isValid() }
    } ?: emptyList()
}

private val strings: Array<String> = buildStrings()

// The string table is stored encrypted in two segments of length-prefixed chunks, each with its own key
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(24)
    var count = 0
    // The first segment's returned count is where the second segment starts writing in the same
    // 24-slot array.
    count = decodeSegment("0A)\u0008''\u0007 A(\u0009;\u000d,A?\u00177'B!i9\u001e&0\u000c7J-\u000e+1B(J2\u000f1\u0004+N1\u001e\u0004\$Z(\u0013\u00060A)\u0008''\u00053N0\u000e'\u00075N(\u0018*&T\u000a5]3\u000b'1S,J/\u0005)F2\u000e:\u0003(N?\u00075N?\u0010#\$B\u001d\u0004\u000f:\u001e''\u0007 A(\u0009;cN6\u000f2\u00146cF+\u000f3\u0019(&D1\u0014\u000cA*\u001a.*CeI9\u001e&cB+[.\u0002xc\u000c7J-\u000e+1B(J2\u000f1\u00075N?\u0010#\$B\u00072F2\u001f-4T\u0007 A(\u0009+&T\u00030]0\u0002*\\", '\u000c', 55, result, count)
    decodeSegment("a7I+[]4Y*HnV\u00131P:Hx\u0012R%P\u007fBdF\u0013>[\u007fM+^Z\$Aq!t1\u000cb\\P;@;Io\u0012U2P;\u000cbA\u00139Z+\u000cj\\\u00138W5IhF\u001fa7I+TV2Q\u007fIeFA>P,\u000cj@Vw[0X+S\u0013;\\,X\u0007P1Xy[V\$", '%', 71, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * The first chunk's length is passed in; each later chunk's length is the single char just after
 * the previous chunk. For example, with firstLength 3, the first chunk is data[0..3), data[3]
 * gives the next length, and the next chunk starts at index 4. Returns the next free index in
 * `target`.
 */
private fun decodeSegment(data: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength.code
    var pos = -1
    while (true) {
        pos++
        target[count++] = decode(key, prepare(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
    }
    return count
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Single-char chunks get an extra XOR with 0x10 before the common decode step.
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 114
            1 -> 24
            2 -> 107
            3 -> 76
            4 -> 117
            5 -> 116
            else -> 16
        }
        // The XOR value repeats every 7 positions; for example, at i = 8 the mask is 24, so with
        // key 55 the char is XORed with 55 xor 24 = 47.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
