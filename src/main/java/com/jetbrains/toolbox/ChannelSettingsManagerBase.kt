/*
 * Defines the settings contract that concrete managers implement with channel-based load and save.
 * Feed-item overloads forward to the item's channel. updateSettings performs a read, modify, write
 * cycle on top of these methods.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

abstract class ChannelSettingsManagerBase {
    companion object {
        /**
         * Decoded once, at companion initialisation, with key 12.
         */
        private val itemParamName = decodeString(12, prepareCipherChars("\u0003P\u0008A"))

        private fun prepareCipherChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character input is changed, by XOR with 114.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 114).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, chars: CharArray): String {
            var i2 = 0
            while (chars.size > i2) {
                // Each character is XORed with i combined with a table value chosen by its
                // position modulo 7.
                chars[i2] = (chars[i2].code xor (i xor
                        when (i2 % 7) {
                            0 -> 102
                            1 -> 40
                            2 -> 97
                            3 -> 32
                            4 -> 36
                            5 -> 125
                            else -> 114
                        })
                        ).toChar()
                i2++
            }
            return String(chars).intern()
        }
    }

    abstract fun loadChannelSettings(channel: LocalChannel): ChannelSettings?
    abstract suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?)

    /**
     * Forwards to the channel overload, so subclasses only implement the channel-based versions.
     */
    fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? = loadChannelSettings(item.channel)
    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) {
        saveChannelSettings(item.channel, settings)
    }

    suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
        // A null load, meaning the file could not be read or parsed, stops the update through
        // errorResult before the callback runs.
        val settings = loadChannelSettings(channel) ?: errorResult("Cannot read the settings of ${channel.channelDirectory}")
        // The callback changes the loaded object in place, and that same object is then saved.
        update(settings)
        saveChannelSettings(channel, settings)
    }
}
