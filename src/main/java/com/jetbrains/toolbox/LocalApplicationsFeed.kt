package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger
import java.io.File

/** Represents a feed that manages a collection of local installed applications. */
class LocalApplicationsFeed(settingsManager: SettingsManager, private val notifications: Notifications) {
    private var applicationsDirectory: File

    init {
        val settings = settingsManager.settings
        val installDirectory = File(settings.getApplicationInstallDirectory())
        Logger.info(strings[0] + installDirectory + strings[43])
        this.applicationsDirectory = installDirectory
        val applicationsDir = File(applicationsDirectory, strings[8])
        if (!applicationsDir.exists()) {
            applicationsDir.mkdirs()
        }
    }

    fun getChannelDir(applicationType: String, channelId: String): File {
        return File(this.applicationsDirectory, strings[39]) / applicationType / channelId
    }

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> {
        return LocalApplicationsFeedLoader(this.applicationsDirectory).start(locals as LocalChannelProvider)
    }

    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        if (!channel.isDetected()) {
            return LocalApplicationsFeedLoader(this.applicationsDirectory).refreshItem(channel, installDir.canonicalPath, item)!!
        } else {
            errorResult(strings[29])
        }
        
    }

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val newDirectory = File(settingsManager.settings.getApplicationInstallDirectory())
        if (this.applicationsDirectory == newDirectory) {
            return
        }

        settingsManager.modalActionProgress(i18n.tr(strings[5], newDirectory))

        val oldAppDirectory = getApplicationsDir()
        val newAppDirectory = newDirectory / strings[8]
        var newSpace = newAppDirectory.usableSpace
        if (newSpace <= 0) {
            newSpace = newAppDirectory.freeSpace
        }

        val needSpace = if (newSpace > 0) getDirectorySize(oldAppDirectory) else 0L
        if (newSpace > 0 && needSpace > newSpace) {
            Logger.error(strings[28] + humanFileSize(needSpace) + strings[44] + humanFileSize(newSpace))
            notifications.showErrorMessage(i18n.tr(strings[4], humanFileSize(needSpace), humanFileSize(newSpace)))
            abortMoveLocalItems(settingsManager)
            return
        }

        if (!oldAppDirectory.exists()) {
            Logger.info(strings[30])
            newAppDirectory.mkdirs()
        } else {
            try {
                moveLocalItems(oldAppDirectory, newAppDirectory)
            } catch (throwable: Throwable) {
                Logger.error(strings[41] + (throwable.message ?: strings[14]))
                notifications.showErrorMessage(i18n.tr(strings[22]))
                abortMoveLocalItems(settingsManager)
                return
            }
        }

        this.applicationsDirectory = newDirectory
        locals.updateLocalFeed()
        settingsManager.modalActionFinished()
        notifications.showInfoMessage(i18n.tr(strings[17]))
    }

    private fun getApplicationsDir(): File {
        return File(this.applicationsDirectory, strings[8])
    }

    private fun moveLocalItems(fromDirectory: File, toDirectory: File): Boolean {
        Logger.info(strings[18] + fromDirectory + strings[3] + toDirectory)

        if (toDirectory.exists()) {
            Logger.error(strings[38])
            errorResult(strings[25])
        } else {
            try {
                moveFile(fromDirectory, toDirectory)
                Logger.info(strings[42] + toDirectory)
                return true
            } catch (throwable: Throwable) {
                Logger.error(throwable, strings[35] + fromDirectory + strings[23] + toDirectory)
            }

            Logger.info(strings[27])

            try {
                copyRecursively(fromDirectory, toDirectory)
            } catch (throwable: Throwable) {
                Logger.error(throwable, strings[19] + fromDirectory + strings[1] + toDirectory)
                try {
                    removeDirectoryRecursive(toDirectory)
                } catch (throwable: Throwable) {
                    Logger.error(throwable, strings[34])
                }

                errorResult(strings[37] + fromDirectory + strings[1] + toDirectory)
            }

            Logger.info(strings[36] + toDirectory + strings[26] + fromDirectory)
            try {
                removeDirectoryRecursive(fromDirectory)
            } catch (throwable: Throwable) {
                Logger.error(throwable, strings[12])
            }
            return true
        }
        
    }

    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.updateSettings { selfSettings ->
            selfSettings.setApplicationInstallDirectory(this.applicationsDirectory.absolutePath)
        }

        settingsManager.modalActionFinished()
    }

    private companion object {
        /** String table decoded from two packed segments of length-prefixed chunks. */
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(46)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 6
            var index = -1
            var key = 26
            var lastSegment = false
            while (true) {
                index++
                table[count++] = decode(key, toChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 12
                index = -1
                key = 82
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 78
                    2 -> 121
                    3 -> 121
                    4 -> 57
                    5 -> 90
                    else -> 55
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
