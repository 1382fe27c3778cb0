/*
 * Keeps a shell launcher script in a configured folder in step with each installed application.
 * Install, change and refresh events regenerate the script, uninstall deletes it, and removal does
 * nothing. All file work runs under one mutex, so two events for this handler never interleave. A
 * small marker file in the item's channel directory records the path of the last script written,
 * so the next event can delete that script first even if the resolved name has since changed. The
 * handler name, the log messages and the marker file name come from string tables built when each
 * object loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.FileUtil
import java.io.File

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

class OSShellLaunchers(
    private val mySelfSettings: SettingsManagerImpl, private val myNameResolver: OSShellLaunchersScriptNameResolver
) : ApplicationHandler() {
    /**
     * Held by both createShellScript and removeShellScript. A kotlinx Mutex is not reentrant, so
     * neither method may call the other while it holds the lock.
     */
    private var myLock = Mutex()
    override val name: String
        get() = Decoder.decodedStrings[11]

    private object Decoder {
        var decodedStrings = arrayOf<String>()

        /**
         * Splits the first text into chunks and decodes each chunk into one table entry. Each
         * chunk's length is the character just before it, except the first, which uses 25. When
         * the text runs out, the loop switches once to a second text with its own key and start
         * length, then publishes the 15-slot array.
         */
        init {
            val strings = Array(15) { "" }
            var chunkLength: Char = 25.toChar()
            var s = "7P3kj5\u000aEZ2`<#\u0006\u0000Y2\$o3\u001c\u000cE*\$ &T0js\$N\u0002P0an1\u001a\u0000\u0015*lyp\u001d\u000dP2h<#\u000d\u0017\\.p\u0010_\u00150k<#\u000d\u0017\\.p<>\u000f\u0008P\u0014+Z~wt5\u0002\u0009\u0015-gn9\u001e\u0011\u00158knp\u0008\u0010[+wy4NQ\u00166];hpp\u001d\u0006G7thp\u0019\u0017\\*py>TE\u0008\u0010[+wy4NS\u0006\u0000Q7ps\"\u00196V,ml\$N\u000bT3a<>\u0001\u0011\u0015?hp?\u0019\u0000Qd\$\u0008\u0010[+wy4N\\\u00166];hpp\u001d\u0006G7thp\u001c\u0000X1ry4TE\u000d6];hpp\u001d\u0006G7th#\u0006\u0000Q7ps\""
            var index = 0
            var endIndex: Int = s.length
            var startIndex = -1
            var defaultKey = 50
            var secondPart = false
            while (true) {
                // The pre-increment skips the length character. On the first pass startIndex goes
                // from -1 to 0, so the chunk covers indexes 0 until 25.
                val chunk = s.substring(++startIndex, startIndex + chunkLength.code)
                strings[index++] = decodeStrings(defaultKey, toXoredChars(chunk))
                startIndex += chunkLength.code
                if (startIndex < endIndex) {
                    chunkLength = s[startIndex]
                    continue
                }
                if (secondPart) {
                    decodedStrings = strings
                    break
                }
                // switch over to the second encoded block
                s = "\u0007T.gha\u0007\u000c\\7mu9\u0007\u000aT\u000c<~d1\u000f\u0011@f"
                endIndex = s.length
                chunkLength = 14.toChar()
                startIndex = -1
                defaultKey = 35
                secondPart = true
            }
        }

        /**
         * Only single-character chunks get an extra XOR with 0x5c before the general pass; longer
         * chunks go through unchanged.
         */
        fun toXoredChars(s: String) =
            s.toCharArray().apply { if (size < 2) set(0, (get(0).code xor 0x5c).toChar()) }

        /**
         * Rewrites the array in place. Each char is XORed with a value picked by its position
         * modulo 7, then with the block key. For example, position 8 gives slot 1, so that char is
         * XORed with 7 xor key. The result is interned.
         */
        fun decodeStrings(key: Int, chars: CharArray): String {
            for (pos in 0..chars.lastIndex) {
                val slot = pos % 7
                chars[pos] = (chars[pos].code xor (when {
                    slot == 0 -> 87
                    slot == 1 -> 7
                    slot == 2 -> 108
                    slot == 3 -> 54
                    slot != 4 -> when {
                        slot != 5 -> 92
                        else -> 98
                    }
                    else -> 46
                } xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem) {
        createShellScript(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        createShellScript(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // DO NOTHING
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeShellScript(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem) {
        createShellScript(item)
    }

    suspend fun createShellScript(item: LocalFeedItem) {
        myLock.withLock {
            // A script is made only for items with an IntelliJ platform or with an application
            // type equal to table entry 12. Any other item returns before any file is touched.
            if (item.feedItem.intelliJPlatform == null && item.feedItem.applicationType != Decoder.decodedStrings[12]) {
                return
            }
            // Deletes the previously recorded script and its marker before resolving the new name.
            // A stale launcher is therefore gone even if no new name can be resolved.
            loadAndRemoveLinkFile(item)
            val linkFile = resolveLinkFileName(item)
            if (linkFile != null) {
                val markerFile = resolveMarkerFile(item)
                val content: String
                // If generation throws, the error is logged and the method returns. The old script
                // and the marker are already deleted at this point, so the item is left with no
                // launcher.
                content = try {
                    OSShellLaunchersGenerator.generateShellScript(item)
                } catch (t: Throwable) {
                    Logger.error(t, Decoder.decodedStrings[1])
                    return
                }
                // The marker stores the script's full path as plain text for the next
                // loadAndRemoveLinkFile call.
                with(markerFile) {
                    parentFile.mkdirs()
                    writeText(linkFile)
                }
                with(File(linkFile)) {
                    parentFile.mkdirs()
                    writeText(content, OS.systemCharset)
                    // Passing ownerOnly=false makes the script readable and executable by all
                    // users. Passing true for write makes it writable only by its owner.
                    if (!OS.isWindows) {
                        setReadable(true, false)
                        setWritable(true, true)
                        setExecutable(true, false)
                    }
                }
                Logger.debug(Decoder.decodedStrings[5] + File(linkFile))
            }
        }
    }

    private suspend fun removeShellScript(item: LocalFeedItem) {
        myLock.withLock {
            // Uninstall checks the type against table entry 7, while creation checks entry 12.
            if (item.feedItem.intelliJPlatform == null && item.feedItem.applicationType != Decoder.decodedStrings[7]) {
                return
            }
            val prevLinkFile = loadAndRemoveLinkFile(item)
            val newLinkFile = resolveLinkFileName(item)
            // The recorded script was already deleted above. The currently resolved path is
            // deleted only when it differs, which catches a script at that name that the marker
            // did not record.
            if (newLinkFile != null && prevLinkFile != newLinkFile) {
                File(newLinkFile).delete()
                Logger.debug(Decoder.decodedStrings[10] + newLinkFile)
            }
        }
    }

    /**
     * Returns null when no folder is set, when the resolver gives no name, or when
     * isAllowedFilename rejects the name. Callers treat null as "write nothing".
     */
    private fun resolveLinkFileName(item: LocalFeedItem): String? {
        val dirName = mySelfSettings.shellLinksFolderOrDefault ?: return null
        val fileName = myNameResolver.resolveItemPath(item)
        if (fileName == null) {
            Logger.debug(Decoder.decodedStrings[3] + item.toDebugString() + Decoder.decodedStrings[2])
            return null
        }
        if (!isAllowedFilename(fileName)) {
            Logger.debug(Decoder.decodedStrings[8] + fileName + Decoder.decodedStrings[14])
            return null
        }
        return "$dirName${File.separator}$fileName"
    }

    /**
     * Returns the recorded path, or an empty string when the marker is missing or not smaller than
     * FileUtil.KB. The size check keeps an oversized file from being read as a path. The marker is
     * deleted in every case.
     */
    private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
        var result = ""
        val file = resolveMarkerFile(item)
        if (file.exists() && file.length() < FileUtil.KB) {
            result = file.readText()
            File(result).delete()
            Logger.debug(Decoder.decodedStrings[0] + result)
        }
        file.delete()
        return result
    }

    companion object {
        private var decodedStrings = arrayOf<String>()

        /**
         * Uses the same chunk scheme as Decoder, with start length 4, key 10 and its own position
         * table, and yields two entries. Only the second entry is used here, as the marker's file
         * name.
         */
        init {
            val strings = Array(2) { "" }
            var chunkLength: Char = 4.toChar()
            val s = "4\u0004\u001d~\u000dt\u0018\u001b~)Dm)\u0008\u0001r5\\"
            var index = 0
            val endIndex: Int = s.length
            var startIndex = -1
            while (true) {
                val chunk = s.substring(++startIndex, startIndex + chunkLength.code)
                strings[index++] = decodeStrings(10, toXoredChars(chunk))
                startIndex += chunkLength.code
                if (startIndex >= endIndex) {
                    break
                }
                chunkLength = s[startIndex]
            }
            decodedStrings = strings
        }

        private fun toXoredChars(s: String) =
            s.toCharArray().apply { if (size < 2) set(0, (get(0).code xor 0x4a).toChar()) }

        private fun decodeStrings(key: Int, chars: CharArray): String {
            for (pos in 0..chars.lastIndex) {
                val slot = pos % 7
                chars[pos] = (chars[pos].code xor (when {
                    slot == 0 -> 80
                    slot == 1 -> 97
                    slot == 2 -> 121
                    slot == 3 -> 17
                    slot != 4 -> when {
                        slot != 5 -> 74
                        else -> 34
                    }
                    else -> 79
                } xor key)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Each channel directory holds its own marker, so every item keeps a separate record of
         * its script path.
         */
        fun resolveMarkerFile(item: LocalFeedItem): File {
            return File(item.channel.channelDirectory, decodedStrings[1])
        }
    }
}
