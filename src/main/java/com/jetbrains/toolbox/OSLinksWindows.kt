package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksWindows constructor(private val pathInfix: String, channel_settings: ChannelSettingsManagerBase) : OSLinks(channel_settings) {

    companion object {
        private val MASKS = intArrayOf(105, 97, 55, 89, 87, 9, 52)

        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
            val ap = item.feedItem.`package`
            if (ap.command.isEmpty()) {
                return null
            }
            val rootDir = File(item.installDir)
            val containedPath = try {
                rootDir.getPathUnderRootDirectory(ap.command)
            } catch (e: Throwable) {
                Logger.error(e)
                return null
            }
            return containedPath.absolutePath
        }

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>()
            decodeBlock("", 43, 92, decoded)
            decodeBlock("", 4, 3, decoded)
            return decoded.toTypedArray()
        }

        // The first chunk's length is given; every later chunk is preceded by a char holding its length
        private fun decodeBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                into.add(decode(key, unmask(block.substring(pos, pos + length))))
                pos += length
                if (pos >= block.length) return
                length = block[pos].code
                pos++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[12]

    override suspend fun onApplicationInstalled(item: LocalFeedItem) {
        createShortcut(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        createShortcut(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val ap = item.feedItem.`package`
        if (ap.command.isEmpty()) {
            return
        }
        val path = retrieveItemHelperPath(item)
        removeApplicationShortcut(item, path)
    }


    override suspend fun onApplicationRefresh(item: LocalFeedItem) {
        val oldPath = retrieveItemHelperPath(item)
        val itemHelperPathImpl = getItemHelperPathImpl(item, getItemLinkName(item))
        if (itemHelperPathImpl != oldPath) {
            removeApplicationShortcut(item, oldPath)
        }
        createShortcut(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        val customName = getCustomName(item)
        val suggestedName = replaceRestrictedCharsAndTruncate(customName)
        var helperName: String
        if (suggestedName.isEmpty()) {
            val versionString = baseName
            helperName = versionString
            val ref = item.feedItem
            if (item.channelId != strings[6]) {
                helperName += " " + ref.quality.name
            }
        } else {
            helperName = suggestedName
        }
        return if (pathInfix.isEmpty()) {
            helperName
        } else {
            "$pathInfix\\$helperName"
        }
    }

    private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
        if (!OS.isWindows()) return
        val path = resolveShortcutTargetPath(item)
        val customName = getCustomName(item)
        if (path == null) return
        val finalLinkName = if (linkName.endsWith(strings[8])) linkName else linkName + strings[8]
        val displayName = if (customName.isEmpty()) item.feedItem.presentableFullNameAndVersion else customName
        Win32Integration.ensureShortcut(finalLinkName, displayName, path)
    }


    private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
        Win32Integration.removeShortcut(if (linkName.endsWith(strings[4])) linkName else linkName + strings[8])
    }

    private fun createShortcut(item: LocalFeedItem) {
        val ap = item.feedItem.`package`
        if (ap.command.isEmpty()) {
            return
        }

        val pathHolder = storeItemHelperPath(item)
        ensureApplicationShortcut(item, pathHolder)

        val channelDir = item.channel.channelDirectory
        val msg = strings[0]
        Logger.debug("$msg$channelDir")

        for (existingLinksDir in arrayOf(
            StandardPaths.desktopLocation,
            StandardPaths.appRoamingDataLocationFile / strings[15]
        )) {
            if (!existingLinksDir.exists()) {
                continue
            }

            for (linkFile in existingLinksDir.listFiles() { it.isFile && it.extension == strings[10] }.orEmpty()) {
                val resolution = Win32Integration.readShortcutTarget(linkFile)
                if (resolution == null) {
                    continue
                }
                val target = resolution.target

                if (target.startsWith(channelDir.canonicalPath)) {
                    Logger.debug("${strings[16]}${linkFile.absolutePath}")
                    ensureApplicationShortcut(item, linkFile.absolutePath)
                }
            }
        }
    }

    override fun cleanupOsLinks() {
        val existingLinksDir = if (pathInfix.isNotEmpty()) {
            StandardPaths.applicationsLocationFile / pathInfix
        } else {
            StandardPaths.applicationsLocationFile
        }
        Logger.info("${strings[3]}$existingLinksDir")
        for (linkFile in existingLinksDir.listFiles().orEmpty()) {
            val resolution = Win32Integration.readShortcutTarget(linkFile) ?: continue
            if (File(resolution.target).exists()) {
                continue
            }
            Logger.debug("${strings[11]}$linkFile")
            linkFile.delete()
        }
    }
}
