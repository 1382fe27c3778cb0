/*
 * Keeps the download cache folder and a table of in-flight downloads keyed by URL. On non-Mac
 * systems the folder sits under the configured application install directory, and a settings
 * listener empties the old folder on a worker thread when that directory changes. On Mac the path
 * is built from the home directory and an entry of the companion's string table.
 * cleanupDownloadDirectory removes either entries older than three days (scheduled) or every entry
 * not modified later than now. registerDownload lets a second caller for the same URL share the
 * first caller's progress until that progress is destroyed.
 */
package com.jetbrains.toolbox

import java.io.File

class DownloadManagerImpl(private val settingsManager: SettingsManagerImpl) :
    DownloadManager {

    /**
     * Maps a URL to the progress of the download that claimed it first; entries leave only through
     * the destroyed callback set in registerDownload.
     */
    private val downloads = mutableMapOf<String, ActionProgress>()
    // 3 days cache
    private val _cachePeriodMs = 1000L * 60 * 60 * 24 * 3

    init {
        if (!OS.isMac) {
            settingsManager.settingsChanged { (oldSettings, newSettings) ->
                WorkerThread.runInThread {
                    val oldInstallDirectory = oldSettings.getApplicationInstallDirectory()
                    if (oldInstallDirectory != newSettings.getApplicationInstallDirectory()) {
                        // -1 as the period makes the test in cleanupDirectory true for each entry
                        // modified at or before the current time, so the old folder's whole
                        // content is removed, not just stale files.
                        cleanupDirectory(File(oldInstallDirectory) / DOWNLOAD_DIR, -1)
                    }
                }
            }
        }
    }

    override fun createSession(): DownloadSession {
        return DownloadSession(settingsManager, this)
    }

    /**
     * Computed on every read, so it follows setting changes, and the folder is created when absent
     * before the path is returned.
     */
    override val downloadDirectory: File get() {
        val downloadDirectory = when {
            OS.isMac -> {
                File(StandardPaths.home.canonicalPath + downloadManagerStrings[1]) / DOWNLOAD_DIR
            }

            else -> {
                File(settingsManager.settings.getApplicationInstallDirectory()) / DOWNLOAD_DIR
            }
        }

        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs()
        }

        return downloadDirectory
    }


    /**
     * Recursively deletes each direct child whose lastModified plus cachePeriodMs is before now;
     * with the 3-day period, a file touched 4 days ago goes and one touched 2 days ago stays. A
     * null listFiles result (missing folder or I/O error) becomes an empty sequence, so nothing
     * happens.
     */
    internal fun cleanupDirectory(downloadDirectory: File, cachePeriodMs: Long) {
        val time = System.currentTimeMillis()
        for (downloadedFile in downloadDirectory.listFiles()?.asSequence() ?: listOf<File>()
            .asSequence()) {
            if (downloadedFile.lastModified() + cachePeriodMs < time) {
                downloadedFile.deleteRecursively()
            }
        }
    }

    override fun cleanupDownloadDirectory(scheduled: Boolean) {
        // Reading downloadDirectory here also creates the folder if it is missing.
        cleanupDirectory(downloadDirectory, if (scheduled) _cachePeriodMs else -1)
    }

    /**
     * putIfAbsent returns the earlier progress when the URL is already registered, so a duplicate
     * caller gets that one back. The destroyed hook uses remove(key, value), so destroying a
     * duplicate's progress never drops the first caller's entry.
     */
    override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
        progress.destroyed {
            downloads.remove(url, progress)
        }
        return downloads.putIfAbsent(url, progress) ?: progress
    }

    private companion object {
        /**
         * Built once when the companion is initialized; index 1 is used for the Mac download path.
         */
        val downloadManagerStrings: Array<String> = buildDownloadManagerStrings()

        // Decodes the string table from its encrypted form
        private fun buildDownloadManagerStrings(): Array<String> {
            // Five slots; the loop below fills one per decoded chunk, so a sixth chunk would
            // throw.
            val strings = Array(5) {
                ""
            }
            var startIndex: Int
            var partIndex = 0
            var currentString = "EHRydp9E\u0007Cxd{=S\u0018\u000ekLuz~*X\u0008fvkw=R\u0008Ar~k7NKV"
            var currentLength = currentString.length
            var separator = '\u000F'
            var maskIndex = -1
            // Walks the first literal as length-prefixed chunks: the first chunk's length is the
            // initial separator's code, and each later chunk's length is the code of the character
            // just before it. Chunks of the first literal are decoded with start value 3. Once it
            // runs out the loop switches to the second literal, whose chunks use 75, and returns
            // when that one ends.
            while (true) {
                startIndex = 3
                maskIndex++
                var part = currentString.substring(maskIndex, maskIndex + separator.code)
                var secondString = false
                xor@ while (true) {
                    val xorString = decodeString(startIndex, part.withXor(0x5B))
                    strings[partIndex++] = xorString
                    maskIndex += separator.code
                    if (secondString) {
                        if (maskIndex < currentLength) {
                            separator = currentString[maskIndex]
                        } else {
                            return strings
                        }
                    } else {
                        if (maskIndex < currentLength) {
                            separator = currentString[maskIndex]
                            break@xor
                        }
                        currentString = "\u000a\u0003\u0008>.\"`\u001a\u0006\u001c\u0001\u0018,%3\u0006\u001c\u0001\u0018,%3"
                        currentLength = currentString.length
                        separator = '\b'
                        maskIndex = -1
                    }
                    startIndex = 75
                    maskIndex++
                    part = currentString.substring(maskIndex, maskIndex + separator.code)
                    secondString = true
                }
            }
        }

        /**
         * Only a one-character part has its character xored with the mask; longer parts come back
         * unchanged.
         */
        fun String.withXor(mask: Int): CharArray {
            val thisChars = toCharArray()
            if (thisChars.size < 2) {
                thisChars[0] = (thisChars[0].code xor mask).toChar()
            }
            return thisChars
        }

        /**
         * Xors each character with startIndex xor a key character chosen by position modulo 7, so
         * positions 0 and 7 share a key; partIndex never changes, so startIndex is the same across
         * the whole part. The result is interned.
         */
        fun decodeString(startIndex: Int, encodedString: CharArray): String {
            var partIndex = startIndex
            var partLength = encodedString.size
            var partCharIndex = 0
            while (partCharIndex < partLength) {
                val partChar = encodedString[partCharIndex]
                val partRemainder = partCharIndex % 7
                val z = when {
                    partRemainder == 0 -> '\"'
                    partRemainder == 1 -> '$'
                    partRemainder == 2 -> '&'
                    partRemainder == 3 -> '\u0014'
                    partRemainder == 4 -> '\u000B'
                    partRemainder == 5 -> '\u001C'
                    else -> '['
                }
                encodedString[partCharIndex] = (partChar.code xor (partIndex xor z.code)).toChar()
                partCharIndex++
            }
            return String(encodedString).intern()
        }
    }
}
