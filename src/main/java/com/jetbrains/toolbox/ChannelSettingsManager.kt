/*
 * Reads and writes a channel's settings as a serialized file inside that channel's directory, at
 * one fixed file name. A load returns defaults when the file is missing and null when reading or
 * parsing fails. A save first checks its input, then compares the new serialized text with what is
 * on disk and writes only when the two differ. After a successful write it logs the old and new
 * text and notifies subscribers of channelSettingsUpdated. Log messages and the file name come
 * from a string table decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Manages [ChannelSettings] stored in settings files in the directories of their [LocalChannel]s.
 */
class ChannelSettingsManager : ChannelSettingsManagerBase() {
    companion object {
        /**
         * Built once, when the companion object initialises; every log message and the settings
         * file name are picked from it by index.
         */
        private val settingsStrings = decodeSettingsStrings()

        // The encoded data is read in two parts, each as length-prefixed chunks with its own key
        private fun decodeSettingsStrings(): Array<String> {
            val decodedString = Array(12) { "" }
            var decodedStringIndex = 0
            var str = ".\u0002hiCt.`Mh,Qi+k\u0003\u0002uW\u001cMKubXtg}Kmi\u0017c/oDui[ 4k^oeYg4\u001fJOoiTt\"j\u000aocXl4.A~iG )a\u000ahiCt.`Mh\u000d{Dn\u007fRdgzOcx\u00174\u000d}Oox^n }\u0004q\u007fXn\u001eMBzbYe+.Y~xCi)iY;o_a)iO\u007f,Qr(c\u000a\u001eMKubXtg|Ozh\u0017c/oDui[ 4k^oeYg44\u000a\u001b@E;o_a)`Ow,De3zCukD 3a\u000ahmAe\u001a]KmiS \$fKubRlg}Oox^n }\u000aoc\u0017\u0004.^t,"
            var toDecodeStringSize = str.length
            // The walk matches the one in Capabilities, with a first chunk of 16 characters and
            // key 95; the second string then starts with a chunk of 19 and key 77.
            var toDecodeStringSizeMax = 16
            var toDecodeStringIndex = -1
            var cipher = 95
            var secondPart = false
            while (true) {
                toDecodeStringIndex++
                val strParSub = str.substring(toDecodeStringIndex, toDecodeStringIndex + toDecodeStringSizeMax)
                val charsToDecode = applicationImplStrings(strParSub)
                decodedString[decodedStringIndex++] = decodeString(cipher, charsToDecode)
                toDecodeStringIndex += toDecodeStringSizeMax
                if (toDecodeStringIndex < toDecodeStringSize) {
                    toDecodeStringSizeMax = str[toDecodeStringIndex].code
                } else if (secondPart) {
                    return decodedString
                } else {
                    str = "iV|m@vu-\u0009)f]j-d@qf]"
                    toDecodeStringSize = str.length
                    toDecodeStringSizeMax = 19
                    toDecodeStringIndex = -1
                    cipher = 77
                    secondPart = true
                }
            }
        }

        /**
         * Only a one-character chunk is changed, by XOR with 24; longer chunks pass through
         * unchanged.
         */
        private fun applicationImplStrings(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 24).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a seven-step table chosen by its
         * index modulo 7.
         */
        private fun decodeString(decodeStart: Int, chars: CharArray): String {
            var index = 0
            val size = chars.size
            while (size > index) {
                chars[index] = (chars[index].code xor (
                        decodeStart xor
                                when (index % 7) {
                                    0 -> {
                                        81
                                    }

                                    1 -> {
                                        117
                                    }

                                    2 -> {
                                        68
                                    }

                                    3 -> {
                                        83
                                    }

                                    4 -> {
                                        104
                                    }

                                    5 -> {
                                        95
                                    }

                                    else -> {
                                        24
                                    }
                                }
                        )).toChar()
                index++
            }
            return String(chars).intern()
        }
    }

    /**
     * A missing file yields a fresh default ChannelSettings. Any Throwable from reading or parsing
     * is logged as a warning and turned into null, so null means the settings could not be read.
     */
    override fun loadChannelSettings(channel: LocalChannel): ChannelSettings? {
        return try {
            val settingsFile = getSettingsFile(channel)
            if (settingsFile.exists()) {
                SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
            } else {
                ChannelSettings()
            }
        } catch (t: Throwable) {
            Logger.warn(settingsStrings[7] + t.message)
            null
        }
    }

    /**
     * Checks run in order: null settings, then detected channels, then unchanged content. Each one
     * logs or returns early without touching the disk.
     */
    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
        if (settings == null) {
            Logger.error(settingsStrings[8])
            return
        }

        // A detected channel's settings are never written.
        if (item.isDetected) {
            Logger.error(settingsStrings[3])
            return
        }

        val settingsFile = getSettingsFile(item)

        // A missing file is compared as a fixed decoded text, so if the new settings serialize to
        // exactly that text, no file is created.
        val currentSettings = if (settingsFile.exists()) settingsFile.readText() else settingsStrings[1]
        val newSettings = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

        // Identical text means no write, no log and no signal.
        if (currentSettings == newSettings) return

        try {
            settingsFile.writeText(newSettings)
            Logger.info(settingsStrings[9] + settingsFile.canonicalPath)
            Logger.info(settingsStrings[6] + currentSettings + settingsStrings[10] + newSettings + settingsStrings[0])
            // Subscribers are notified only after the write succeeds. A failed write is logged and
            // not rethrown, and no signal is sent.
            emitChannelSettingsUpdated(item)
        } catch (ex: Throwable) {
            Logger.error(ex, settingsStrings[2])
        }
    }

    /**
     * Kept private so only this class can emit; others can only subscribe through the slot below.
     */
    private val emitChannelSettingsUpdated = Signal<LocalChannel>()
    val channelSettingsUpdated: Slot<LocalChannel>
        get() = emitChannelSettingsUpdated.slot

    /**
     * Load and save both resolve the same path, so a save is seen by the next load.
     */
    private fun getSettingsFile(channel: LocalChannel) =
        File(channel.channelDirectory, settingsStrings[5])

}
