package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

    override fun install(installTarget: String) {
        val path: File = StandardPaths.applicationDir
        var isFirstTime = true
        val appDir = File(installTarget)
        val tmp: File = appDir / decodedStrings[49]
        try {
            tmp.writeText(decodedStrings[8])
        } catch (e: Throwable) {
            Logger.error(decodedStrings[61] + tmp)
            isFirstTime = false
        }
        tmp.delete()

        Logger.debug(decodedStrings[12] + path + decodedStrings[60] + installTarget)

        if (isFirstTime) {
            try {
                Logger.info(decodedStrings[36] + installTarget)
                Processes.executeProcessAndWait(File(decodedStrings[47]), listOf(decodedStrings[16], installTarget))
            } catch (e: Throwable) {
                Logger.error(decodedStrings[29] + installTarget + ' ' + e.message)
                errorResult("Cannot create the install folder")
            }
            try {
                Logger.info(decodedStrings[65] + path.absolutePath + decodedStrings[70] + installTarget)
                Processes.executeProcessAndWait(
                    File(decodedStrings[7]),
                    listOf(decodedStrings[56], path.absolutePath, installTarget)
                )
            } catch (e: Throwable) {
                Logger.error(decodedStrings[73] + path + decodedStrings[70] + installTarget + e.message)
                errorResult("Cannot copy the app")
            }
            try {
                Processes.executeProcessAndWait(File(decodedStrings[13]), listOf(decodedStrings[34], decodedStrings[38], installTarget))
            } catch (e: Throwable) {
                Logger.warn(decodedStrings[52] + installTarget + decodedStrings[14] + e.message)
            }

            try {
                val symlinkPath = File(installTarget) / decodedStrings[39]
                if (symlinkPath.exists()) {
                    symlinkPath.delete()
                }
            } catch (e: Throwable) {
                Logger.debug(e)
            }
        }
        try {
            Processes.forkProcessNoWait(
                StandardPaths.findExecutable(decodedStrings[62]) ?: File(decodedStrings[57]), listOf(
                    installTarget
                )
            )
        } catch (e: Throwable) {
            Logger.error(decodedStrings[26] + e.message)
        }
        val startParams = mutableListOf(
            if (isFirstTime) decodedStrings[55] else decodedStrings[1],
            decodedStrings[9],
            OS.PID.toString()
        )
        if (commandLine.isMinimize) {
            startParams.add(decodedStrings[43])
        }

        if (commandLine.isDebug) {
            startParams.add(decodedStrings[53])
        }

        try {
            Processes.forkProcessNoWait(appDir / decodedStrings[33] / decodedStrings[25] / decodedStrings[51], startParams)
        } catch (e: Throwable) {
            Logger.error(decodedStrings[0])
            errorResult("Cannot start the installed app")
        }
        if (!isFirstTime) {
            errorResult(decodedStrings[50] + installTarget)
        }
    }

    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        if (commandLine.isDebug) return
        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        val agentDir = StandardPaths.home / decodedStrings[63] / decodedStrings[17]
        val agentFile = agentDir / decodedStrings[35]

        if (enabled) {
            agentDir.mkdirs()

            Logger.info(decodedStrings[66] + agentFile)
            agentFile.writeText(
                (decodedStrings[23] +
                        StandardPaths.applicationFile + decodedStrings[48] + (logsDirectory / decodedStrings[64]) + decodedStrings[2] + (logsDirectory / decodedStrings[15]) + decodedStrings[58])
            )
        } else {
            Logger.info(decodedStrings[24] + agentFile)
            agentFile.delete()
        }
    }

    override fun openFile(filename: String) {
        runOsaScript(decodedStrings[40] + filename + '"')
    }

    override fun editFile(filename: String) {
        tryRunSystemExecutable(decodedStrings[30], decodedStrings[42], filename)
    }

    override fun openUrl(url: String) {
        if (tryRunSystemExecutable(decodedStrings[30], url)) return
        Logger.info(decodedStrings[3] + url + decodedStrings[71])
        super.openUrl(url)
    }

    val fileManagerName: String
        get() = decodedStrings[20]

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks {
        return OSLinksMacApp(
            StandardPaths.home / decodedStrings[46] / decodedStrings[67], channelSettings,
            settingsManager
        )
    }

    fun openSystemProxySettings() {
        runOsaScript(decodedStrings[4])
    }

    override fun openEventLog(eventLogPath: String) {
        val params = listOf(decodedStrings[28], eventLogPath)
        try {
            Processes.forkProcessNoWait(StandardPaths.findExecutable(decodedStrings[41])!!, params)
        } catch (th: Throwable) {
            Logger.error(decodedStrings[69] + eventLogPath + decodedStrings[54])

            openPath(eventLogPath)
        }
    }

    override fun getOldConfigPaths(config: IntelliJConfiguration): List<String> {
        val directory = config.directory

        if (directory.isEmpty())
            return emptyList()

        val filter = FileFilter {
            file -> if (file.isDirectory && file.name.matches(Regex(directory.replace("*", decodedStrings[37])))) {
                true
            } else {
                false
            }
        }

        val configLocationFile = StandardPaths.configLocationFile
        return configLocationFile.listFiles(filter)?.map {
            (configLocationFile / it.name / decodedStrings[6] / config.recentProjectsFilename).absolutePath
        } ?: emptyList()
    }

    private fun runOsaScript(script: String) {
        Processes.forkProcessNoWait(File(decodedStrings[44]), listOf(decodedStrings[10], script))
    }

    companion object {
        private val decodedStrings: Array<String>

        private fun toPaddedChars(str: String): CharArray {
            val res = str.toCharArray()
            if (res.size < 2) {
                res[0] = (res[0].code xor '2'.code).toChar()
            }
            return res
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (chars.size > index) {
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> '/'
                    1 -> '\u0017'
                    2 -> ' '
                    3 -> 'z'
                    4 -> 'g'
                    5 -> 'Q'
                    else -> '2'
                }.code)).toChar()
                index++
            }
            return String(chars).intern()
        }

        // Decodes the string table: each chunk is prefixed by its length, the first block uses key 98, the second key 56.
        init {
            val strings = arrayOfNulls<String>(74)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u001e'.code
            var offset = -1
            outer@ while (true) {
                var key = 98
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toPaddedChars(chunk))
                    if (stage == 0) {
                        strings[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        strings[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = '\u0007'.code
                        offset = -1
                    }
                    key = 56
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            val table = strings as Array<String>
            decodedStrings = table
        }
    }

}
