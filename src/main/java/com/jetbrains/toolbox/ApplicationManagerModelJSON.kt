/*
 * Turns install and feed data into model objects. generateInstallItem pairs an InstallItem's
 * remote item with the number of bytes to download, and readRemoteFeedItemJSON decodes a
 * RemoteFeedItem from one field of a JSON object. That field's name comes from a two-entry string
 * table, built once during top-level initialization by cutting a length-prefixed string into
 * chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallItemInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject

private val decodedStrings: Array<String> = buildDecodedStrings()

// Decodes the obfuscated string table.
private fun buildDecodedStrings(): Array<String> {
    val ss = Array(2) { "" }
    var i = 0
    var s = "V#]\u0004I2JR"
    val length = "V#]\u0004I2JR".length
    var c = '\u0003'
    var i1 = -1
    while (true) {
        i1++
        val s1 = decodeString(36, splitChars(s.substring(i1, i1 + c.code)))
        ss[i++] = s1
        i1 += c.code
        if (i1 >= length) {
            break
        }
        c = s[i1]
    }
    return ss
}

/**
 * A null item gives null; otherwise the size is the patch download size when patches exist, else
 * the full package size.
 */
fun generateInstallItem(item: InstallItem?): InstallItemInfo? =
    item?.run {
        InstallItemInfo(
            this.remoteItem,
            this.patches?.downloadSize ?: this.remoteItem.`package`.size
        )
    }

/**
 * The result is null when the decoded item fails isValid.
 */
fun readRemoteFeedItemJSON(obj: JsonObject): RemoteFeedItem? = jsonx
    .decodeFromJsonElement(
        RemoteFeedItem.serializer(),
        obj[decodedStrings[1]].toObject(),
    )
    .takeIf { it.isValid() }

private fun splitChars(s: String): CharArray {
    val cs = s.toCharArray()
    // A chunk of one character gets an extra XOR with 0x4f before the position-based decoding.
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x4f).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    var length = cs.size
    val cs1 = cs
    var i1 = i
    var i2 = 0
    while (true) {
        val i3 = length
        val cs2 = cs1
        val i4 = i1
        length = i3
        if (i3 <= i2) {
            return String(cs1).intern()
        }
        val cs3 = cs1
        val i5 = i1
        val i6 = i2
        val c = cs3[i6]
        // The key for each character is i XOR a constant picked by position modulo 7, so the
        // pattern repeats every seven characters.
        val i7 = when (i2 % 7) {
            0 -> 4
            1 -> 98
            2 -> 11
            3 -> 27
            4 -> 21
            5 -> 32
            else -> 79
        }
        cs3[i6] = (c.code xor (i5 xor i7)).toChar()
        i2++
    }
}
