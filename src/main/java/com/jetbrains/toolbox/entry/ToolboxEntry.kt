package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {
    // Decodes the packed string table; after the first chunk, each chunk length is read from the table itself
    private val decodedStrings: Array<String> = run {
        var file = ""
        val parts = Array(40) { "" }
        var fileIndex = 0
        var length = file.length
        var charType = '\r'
        var skipInteger = -1


        outer@ while (true) {
            var seed = 64
            skipInteger++
            var key = file.substring(skipInteger, skipInteger + charType.code)
            var charIndex = -1


            while (true) {
                val characters = uniqueEncoding(
                    seed, stringToChars(
                        key
                    )
                )

                when (charIndex) {
                    0 -> {
                        parts[fileIndex++] = characters
                        skipInteger += charType.code
                        if (skipInteger < length) {
                            charType = file[skipInteger]
                        } else {
                            break@outer
                        }
                    }

                    else -> {
                        parts[fileIndex++] = characters
                        skipInteger += charType.code
                        if (skipInteger < length) {
                            charType = file[skipInteger]
                            continue@outer
                        } else {
                            // Continue with the second part of the table
                            file = ""
                            length = file.length

                            charType = '$'
                            skipInteger = -1
                        }
                    }
                }

                seed = 111
                skipInteger++
                key = file.substring(skipInteger, skipInteger + charType.code)
                charIndex = 0
            }
        }
        return@run parts
    }

    @JvmStatic
    var applicationManagers: Array<ApplicationManagerImpl?>? = null

    @JvmStatic
    fun getManagers() = applicationManagers

    @JvmStatic
    fun setManagers(managers: Array<ApplicationManagerImpl?>?) {
        applicationManagers = managers
    }


    @JvmStatic
    fun startToolbox(args: Array<String>): AppNativeApi? {
        val managers = applicationManagers

        try {
            val cmd = CommandLine(args)
            val fileLoc: String = System.getProperty(decodedStrings[10]) + (decodedStrings[39])
            val path: String = decodedStrings[20]
            Configuration.set(decodedStrings[29], decodedStrings[23])
            Configuration.set(decodedStrings[0], if (cmd.isDebug) decodedStrings[24] else decodedStrings[19])
            Configuration.set(decodedStrings[9], path)
            Configuration.set(decodedStrings[28], fileLoc)
            Configuration.set(
                decodedStrings[25],
                (logsDirectory / decodedStrings[18]).absolutePath
            )
            Configuration.set(decodedStrings[11], (decodedStrings[17]))
            try {
                val file = logsDirectory / decodedStrings[27]
                val absolutePath: String = file.absolutePath
                if (FileWithBackupWriter.backupIfNeeded(path, absolutePath)) {
                    file.delete()
                }
            } catch (ignored: Throwable) {
                Logger.warn(ignored, decodedStrings[3])
            }
            if (cmd.isDebug) {
                Configuration.set(decodedStrings[15], decodedStrings[13])
                Configuration.set(decodedStrings[7], fileLoc)
                Configuration.set(decodedStrings[4], decodedStrings[21])
            }
            Logger.info(decodedStrings[22])
            Logger.info(decodedStrings[8])
            Logger.info(
                decodedStrings[1] +
                        System.getProperty(
                            decodedStrings[5]
                        ) +
                        decodedStrings[30] +
                        try {
                            System.getProperty(
                                decodedStrings[31]
                            )
                        } catch (ignored: Throwable) {
                            ""
                        }
            )
            Logger.info(
                decodedStrings[6] +
                        OS.applicationExecutable.absolutePath
            )
            Logger.info(decodedStrings[26])
            val pattern = Regex(
                decodedStrings[14],
                RegexOption.IGNORE_CASE
            )

            try {
                val sortedEnv: MutableMap<String, String> = System.getenv().toSortedMap()
                for ((key, value) in sortedEnv) {
                    if (pattern.containsMatchIn(key)) {
                        Logger.info(
                            decodedStrings[36] +
                                key + decodedStrings[12]
                        )
                        if (managers == null) continue
                    }
                    Logger.info(key + decodedStrings[34] + value)
                    if (managers != null) break
                }
            } catch (t: Throwable) {
                Logger.error(t)
            }
            Logger.info(decodedStrings[38])
            GlobalScope.launch {
                runCatching {
                    cleanupLogsFolder(logsDirectory.toPath())
                }
            }
            val controller: AppNativeApi?
            try {
                controller = cmd.createToolboxServices()
            } catch (e: Throwable) {
                Logger.error(e, decodedStrings[35] + e.message)
                return null
            }

            Logger.info(decodedStrings[37])

            return controller
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return null
    }

    private fun stringToChars(value: String): CharArray {
        val _str = value.toCharArray()
        if (value.length < 2) {
            _str[0] = (_str[0].code xor '\\'.code).toChar()
        }
        return _str
    }

    private fun uniqueEncoding(y: Int, ekstraksi: CharArray): String {
        for (x in ekstraksi.indices) {
            val char = ekstraksi[x]
            val mask = when (x % 7) {
                0 -> 106
                1 -> 87
                2 -> 29
                3 -> 94
                4 -> 53
                5 -> 4
                else -> 92
            }

            val i = y xor mask
            ekstraksi[x] = (char.code xor i).toChar()
        }
        return String(ekstraksi).intern()
    }
}
