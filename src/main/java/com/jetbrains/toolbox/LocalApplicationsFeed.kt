/*
 * Tracks the directory under which local applications are installed and derives channel and build
 * paths from it. The constructor reads that root from settings and makes sure a fixed subdirectory
 * exists. fetchLocalItems and refreshItem pass the current root to LocalApplicationsFeedLoader.
 * onSettingsChange moves that subdirectory when the configured root changes: it checks free space,
 * moves or copies the content, then swaps the root and refreshes the local feed, and on failure
 * writes the old root back into settings. The companion builds a text table once, used for log
 * lines, path segments and message keys.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger
import java.io.File

/** Represents a feed that manages a collection of local installed applications. */
class LocalApplicationsFeed(settingsManager: SettingsManager, private val notifications: Notifications) {
    /**
     * The current install root. onSettingsChange replaces it only after the content has moved, and
     * abortMoveLocalItems reads it to restore the setting, so it must keep pointing at where the
     * applications actually are.
     */
    private var applicationsDirectory: File

    init {
        val settings = settingsManager.settings
        val installDirectory = File(settings.getApplicationInstallDirectory())
        Logger.info(strings[0] + installDirectory + strings[43])
        this.applicationsDirectory = installDirectory
        val applicationsDir = File(applicationsDirectory, strings[8])
        // Creating the subdirectory up front means the loader and getApplicationsDir can assume it
        // exists for the initial root.
        if (!applicationsDir.exists()) {
            applicationsDir.mkdirs()
        }
    }

    fun getChannelDir(applicationType: String, channelId: String): File {
        return File(this.applicationsDirectory, strings[39]) / applicationType / channelId
    }

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        // The build is the last path segment: for application type T, channel C and build B the
        // result is root / entry 39 / T / C / B.
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> {
        return LocalApplicationsFeedLoader(this.applicationsDirectory).start(locals)
    }

    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        // Only channels that are not detected are reloaded from disk; the loader gets the
        // canonical path, and a null result becomes an error naming the directory.
        if (!channel.isDetected) {
            return LocalApplicationsFeedLoader(this.applicationsDirectory).refreshItem(channel, installDir.canonicalPath, item)
                ?: errorResult("Cannot read the feed item in $installDir")
        } else {
            errorResult(strings[29])
        }
        
    }

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val newDirectory = File(settingsManager.settings.getApplicationInstallDirectory())
        // File equality compares path strings, so the same directory spelled differently still
        // counts as a change and triggers a move.
        if (this.applicationsDirectory == newDirectory) {
            return
        }

        // From here on, each return ends the modal action, either directly or through
        // abortMoveLocalItems.
        settingsManager.modalActionProgress(i18n.tr(strings[5], newDirectory))

        val oldAppDirectory = getApplicationsDir()
        val newAppDirectory = newDirectory / strings[8]
        // the new folder is not there yet: the space is that of its nearest existing parent
        val spaceDirectory = generateSequence(newAppDirectory) { it.parentFile }.firstOrNull { it.exists() } ?: newAppDirectory
        // usableSpace can report 0 when the size is unknown, so freeSpace is tried next; if both
        // give 0, the space check is skipped entirely.
        var newSpace = spaceDirectory.usableSpace
        if (newSpace <= 0) {
            newSpace = spaceDirectory.freeSpace
        }

        // The old directory is only measured when there is a space figure to compare against. For
        // example, 5 GB to move with 3 GB usable aborts the change and keeps the old root.
        val needSpace = if (newSpace > 0) getDirectorySize(oldAppDirectory) else 0L
        if (newSpace > 0 && needSpace > newSpace) {
            Logger.error(strings[28] + humanFileSize(needSpace) + strings[44] + humanFileSize(newSpace))
            notifications.showErrorMessage(i18n.tr(strings[4], humanFileSize(needSpace), humanFileSize(newSpace)))
            abortMoveLocalItems(settingsManager)
            return
        }

        // With no old subdirectory there is nothing to move, so only the new one is created.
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

        // The root is swapped only after a successful move, so every failure path above still
        // restores the previous value.
        this.applicationsDirectory = newDirectory
        locals.updateLocalFeed()
        settingsManager.modalActionFinished()
        notifications.showInfoMessage(i18n.tr(strings[17]))
    }

    private fun getApplicationsDir(): File {
        return File(this.applicationsDirectory, strings[8])
    }

    /**
     * Tries a direct move first and falls back to copy-then-delete when the move throws. A partial
     * copy is removed before the error is raised. If deleting the source fails, that is only
     * logged and true is still returned, which leaves the old files in place.
     */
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

    /**
     * Writes the unchanged current root back into settings, so the setting matches where the
     * applications still live, then closes the modal action.
     */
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
            // Each segment is a run of chunks. The first chunk's length is preset, and after each
            // chunk the code of the next character gives the following chunk's length.
            var packed = "*'\u000a\u000dD`\u0004_ \u000cC\u000d\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003r\u0004_ \u000cC&1;\u0017CF.B\u000a3\u000bCP0L\u001c1YCXpP_:\u0006\u0006G%ISt\u0018R^`K\u000d1\u0006\u00132;\u0015\u000aM'\u000d\u000b;\u000c\u000fP`Y\u0010t\u0018S^\u000d\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003v\u000d\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003w\u0004\u001e\$\u0013\u0010\u000d\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003y\u000e\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003q\u001d\u000e\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003q\u001c\"<5\u000d\u000dL4\u000d\u000d1\u000e\u000cU%\u000d\u000b<\u0006CL,I_ \u000c\u000cO3\u000d\u0019;\u000f\u0007F2\u000e\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003q\u001e\u000d\u000a:\u0008\u000dL7C_1\u0011\u0011L2\u000e\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003q\u0018\u000e\u000a:\u0016\u0010F\$\u000d\u000b1\u001b\u0017\u0003q\u001b\u000b+;\u000c\u000fP`@\u0010\"\u0006\u0007\u00122;\u0015\u000aM'\u000d\u000b;\u000c\u000fP`K\u000d;\u000eC\u000c<5\u000d\u000dL4\u000d\u001c;\u0013\u001a\u0003"
            var packedLength = packed.length
            var chunkLength = 6
            // index starts at -1 so that the increment at the loop head skips the length
            // character. For example, with length 6 the first chunk is substring(0, 6), index
            // becomes 6, and packed[6] gives the next length, whose chunk starts at 7.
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
                // After the first segment the loop switches to the second one with its own
                // starting length and key, and it stops once the second segment runs out.
                if (lastSegment) {
                    break
                }
                packed = "Br^X\u000elE\u0005,\u000bS\u0013\u000eBr^X\u000elECyS_K:T\u0015t}EE\u0004|EZs]NK|\u000dR<_D\u0004d\u0016\u0004\u0017hD\u000b\u000eBr^X\u000elECyS_K:Q ctN\u000b\u001fi\u0017Py_\u000b\u000dg\u0009SyY\u000b\u000ep\u000cDhX\u000b\u000ad\u0017R}OR\u000b\u001b<YN\u0006g\u0013^rL\u000b\u000fts[R\u0002f\u0002\u0017uEX\u001fm\u0004S\u0017ys_\u000b\u000ef\u000aB{C\u000b\u0018x\u0004Ty\u0011\u000b\u0005m\u0000S<%sy_N\u0008|\u0000S<_D\u0004d\u0016\u0017tJ]\u000e(\u000bX<BE\u0018|\u0004[p\u000bM\u0004d\u0001Rn%ys\u000b_\u0004g\u0009D<_DKe\u000aAy\u0007\u000b\u0008z\u0000VhBE\u000c(\u0011_y\u000bM\u0004d\u0001Rn\u000eBr^X\u000elECyS_K;T\u000eBr^X\u000elECyS_K;W\u000eBr^X\u000elECyS_K;V\u001et}EE\u0004|EEyFD\u001dmECtN\u000b\u001bi\u0017CuJGKk\u000aGe\u000et}EE\u0004|EEyEJ\u0006mE\u0010ts[B\u000elECsDG\u0018(\u0011X<\u001bt}EE\u0004|ETs[RK|\u000dR<_D\u0004d\u0016\u0017zYD\u0006(\u0018ctN\u000b\u001fi\u0017Py_\u000b\u000dg\u0009SyY\u000b\u000ep\u000cDhX\u0004Vl[X\u000eBr^X\u000elECyS_K<U\u0017t}EE\u0004|EZs]NK|\u000dR<_D\u0004d\u0016\u000d<\u000fzs]N\u000f(\u0011XsGXK|\u000a\u0017\u000a\u0017zDYK|\u000aXpX\u0007\u001b<MY\u000emE\u000eBr^X\u000elECyS_K<P"
                packedLength = packed.length
                chunkLength = 12
                index = -1
                key = 82
                lastSegment = true
            }
            // The cast holds only when every one of the 46 slots has been filled by the two
            // segments.
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Single-character chunks get an extra XOR with 0x37 before the common decode step.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its position modulo
         * 7. For example, with key 26 the character at position 8 uses mask 78, so it is XORed
         * with 26 xor 78 = 84.
         */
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
            // Interning makes equal entries share a single String instance.
            return String(chars).intern()
        }
    }
}
