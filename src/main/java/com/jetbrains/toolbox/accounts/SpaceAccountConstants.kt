/*
 * Builds a fixed table of nine strings once, when the object is first used, and exposes them as
 * read-only properties. decodeStrings walks two character blocks and cuts each into
 * length-prefixed segments. Each segment goes through toXorChars and then decodeString, which XORs
 * every character with the block key combined with a mask that depends on the character's
 * position. The properties index into the finished table; the redirect URL joins four entries and
 * the scope list wraps one.
 */
package com.jetbrains.toolbox.accounts

object SpaceAccountConstants {
    private val strings: Array<String> = decodeStrings()

    // Each data block holds length-prefixed segments; every segment is unmasked with the block's key
    private fun decodeStrings(): Array<String> {
        // The size must match the total segment count of both blocks, or the index write below
        // throws ArrayIndexOutOfBoundsException.
        val decodedStrings = Array<String>(9) { "" }
        var decodedStringsIndex = 0
        var data = "=c<uF\u0008\u000f*t8lFK\u000bxdo{%!r)h\u0018AEfu8j\u001d\u0012\u0009,usq\u0005\u000d\u000b%o97\u001f\u001e\u000b\$)<n\u000a\u000f\u000b;)\u0004=c<u\$!r)h\u0018AEfu8j\u001d\u0012\u0009,usq\u0005\u000d\u000b%o97\u001f\u001e\u000b\$)<h\u0002T\u0007,\u0008-c+l\u0004\u0014\u0006:\u0005fg(l\u0003\u000b=c<uF\u0018\u0006 c3l"
        var dataLength = data.length
        var segmentLength = 18
        // Starting at -1 makes the first increment land on 0. After each segment, position sits on
        // the next length character, and the increment steps past it.
        var position = -1
        var key = 100
        var lastBlock = false
        while (true) {
            position++
            val encryptedString = data.substring(position, position + segmentLength)
            decodedStrings[decodedStringsIndex++] = decodeString(key, toXorChars(encryptedString))
            position += segmentLength
            if (position < dataLength) {
                // The length character's code is the length of the next segment.
                segmentLength = data[position].code
                continue
            }
            // The second block is processed only once; after its last segment this break ends the
            // loop.
            if (lastBlock) break
            data = ">z\"j\u001a\u0007@)d\"n\u0012\u0007\u001fw`\$m\u000c\u0003c9b"
            dataLength = data.length
            segmentLength = 19
            position = -1
            key = 116
            lastBlock = true
        }
        return decodedStrings
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every seven characters, so index 8 uses the index-1 mask of 98,
            // XORed with the block key.
            val mask = when (index % 7) {
                0 -> 45
                1 -> 98
                2 -> 57
                3 -> 124
                4 -> 15
                5 -> 31
                else -> 14
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interned, so equal decoded strings share one instance.
        return String(chars).intern()
    }

    private fun toXorChars(encrypted: String): CharArray {
        val data = encrypted.toCharArray()
        // Only one-character segments get this extra XOR; longer segments pass through unchanged.
        if (data.size < 2) {
            data[0] = ((data[0].code) xor 0x0e).toChar()
        }
        return data
    }

    val SPACE_OAUTH_SECRET: String
        get() = strings[0]
    val SPACE_OAUTH_CLIENT_ID: String
        get() = strings[6]
    val SPACE_AVATAR_URL: String
        get() = strings[1]
    val SPACE_PROFILE_INFO_URL: String
        get() = strings[3]
    val SPACE_OAUTH_REDIRECT_URL: String
        get() = sequenceOf(strings[4], strings[8], strings[2], strings[5]).joinToString("")
    val SPACE_OAUTH_SCOPES: List<String>
        get() = sequenceOf(strings[7]).toList()
}
