package com.jetbrains.toolbox.accounts

object SpaceAccountConstants {
    private val strings: Array<String> = decodeStrings()

    // Each data block holds length-prefixed segments; every segment is unmasked with the block's key
    private fun decodeStrings(): Array<String> {
        val decodedStrings = Array<String>(9) { "" }
        var decodedStringsIndex = 0
        var data = ""
        var dataLength = data.length
        var segmentLength = 18
        var position = -1
        var key = 100
        var lastBlock = false
        while (true) {
            position++
            val encryptedString = data.substring(position, position + segmentLength)
            decodedStrings[decodedStringsIndex++] = decodeString(key, toXorChars(encryptedString))
            position += segmentLength
            if (position < dataLength) {
                segmentLength = data[position].code
                continue
            }
            if (lastBlock) break
            data = ""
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
        return String(chars).intern()
    }

    private fun toXorChars(encrypted: String): CharArray {
        val data = encrypted.toCharArray()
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
