/*
 * Maintains Windows shortcuts for installed items as they are installed, changed, refreshed and
 * uninstalled. createShortcut stores the computed helper path through the base class and ensures a
 * shortcut with that name. It then scans the desktop and a folder under the roaming data location
 * for shortcut files whose target lies in the item's channel directory, and re-ensures each of
 * them with the current target. Uninstall and refresh read the stored path back, so they act on
 * the shortcut that was actually created. cleanupOsLinks deletes shortcuts in the applications
 * location whose targets no longer exist.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksWindows(private val pathInfix: String, channelSettings: ChannelSettingsManagerBase) : OSLinks(channelSettings) {

    companion object {
        private val MASKS = intArrayOf(105, 97, 55, 89, 87, 9, 52)

        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Returns the absolute path of the package command resolved under the install directory,
         * or null when there is no command or getPathUnderRootDirectory throws; the throwable is
         * logged and not propagated, so callers simply skip the shortcut.
         */
        fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
            val ap = item.feedItem.`package`
            if (ap.command.isEmpty()) {
                return null
            }
            val rootDir = File(item.installDir)
            val containedPath = try {
                getPathUnderRootDirectory(rootDir, ap.command)
            } catch (e: Throwable) {
                Logger.error(e)
                return null
            }
            return containedPath.absolutePath
        }

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>()
            decodeBlock("yR\u0004nb;\u000f\u0015[\u0004w+!\u0000P\u001d\u0018md'\u001cVH\u001fv+<\u0006ARKqc0HVU\u000ake0\u0004\u0015\u0008@S\u001evn1H\u0004\u0008@S\u001evn1H\u0007\u0016vQ\u000ede<\u0006R\u001d\u0018md'\u001cVH\u001fv+<\u0006\u0015", 43, 92, decoded)
            decodeBlock("D\u000eZ1\u0008\u001f\u000cA)1n\u0017_\u0004\u0009\u000a\u0019j\u0008\u001f\u000cA)1n\u0017]\u0004D\u000eZ1\u0008\u001f\u000cA)1n\u0017S\u0003\u0006\u000c_\u00188\u0007Y5\"cY\u000dBG.5fRJ\u0011\\5&~T\u001f\u0016\u0014\u00149\u0016U( *Z\u000f\u000cAz'bX\u0018\u0016W/ y\u0009\u001f\u000cA)1n\u0017[Q\u0009\u001f\u000cA)1n\u0017[V<'\u000bW(;yX\u000c\u0016h\u0013:~R\u0018\u000cQ.tOO\u001a\u000e[(1xk;\u0017]9?*{\u000b\u0017Z9<Vb\u0019\u0007Fz\u0004cY\u0004\u0007P\u0006\u0000kD\u0001 U(\u0012?\u0012P; cY\u000dBG2;xC\u0009\u0017@z", 4, 3, decoded)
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

    /**
     * Taken from the decoded table, so it is fixed for the run.
     */
    override val name: String
        get() = strings[12]

    override suspend fun onApplicationInstalled(item: LocalFeedItem) {
        createShortcut(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        createShortcut(item)
    }

    /**
     * Removal without uninstall leaves shortcuts and the holder file untouched.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val ap = item.feedItem.`package`
        // Items without a command never got a shortcut or holder from createShortcut, so nothing
        // is read or deleted for them.
        if (ap.command.isEmpty()) {
            return
        }
        val path = retrieveItemHelperPath(item)
        removeApplicationShortcut(item, path)
    }


    override suspend fun onApplicationRefresh(item: LocalFeedItem) {
        // Read before recomputing because retrieve deletes the holder; the old shortcut is removed
        // only when the stored name differs from the newly computed one, for example after the
        // custom name changes, and createShortcut then stores the new name.
        val oldPath = retrieveItemHelperPath(item)
        val itemHelperPathImpl = getItemHelperPathImpl(item, getItemLinkName(item))
        if (itemHelperPathImpl != oldPath) {
            removeApplicationShortcut(item, oldPath)
        }
        createShortcut(item)
    }

    /**
     * A custom name, with restricted characters replaced and truncated, takes priority; otherwise
     * baseName is used, with the quality name appended unless channelId matches a decoded id.
     * Example: baseName "App", quality "Q", pathInfix "Apps" gives "Apps\App Q".
     */
    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        val customName = getCustomName(item)
        val suggestedName = replaceRestrictedCharsAndTruncate(customName)
        var helperName: String
        if (suggestedName.isEmpty()) {
            helperName = baseName
            if (item.channelId != strings[6]) {
                helperName += " " + item.feedItem.quality.name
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
        // Returns early when not on Windows, but createShortcut has already stored the helper path
        // by then.
        if (!OS.isWindows) return
        val path = resolveShortcutTargetPath(item)
        val customName = getCustomName(item)
        if (path == null) return
        // The suffix is added only when it is missing, so passing an existing shortcut's full path
        // keeps its file name.
        val finalLinkName = if (linkName.endsWith(strings[8])) linkName else linkName + strings[8]
        // A custom name replaces the default display name of full name and version.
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

        // The stored helper path doubles as the shortcut name, so uninstall and refresh can find
        // it later.
        ensureApplicationShortcut(item, storeItemHelperPath(item))

        val channelDir = item.channel.channelDirectory
        Logger.debug("${strings[0]}$channelDir")

        // Only these two directories are scanned; shortcuts elsewhere are not retargeted.
        for (existingLinksDir in arrayOf(
            StandardPaths.desktopLocation,
            StandardPaths.appRoamingDataLocationFile / strings[15]
        )) {
            if (!existingLinksDir.exists()) {
                continue
            }

            // listFiles gives null if the path is not a directory or on an I/O error, and orEmpty
            // turns that into no iterations.
            for (linkFile in existingLinksDir.listFiles() { it.isFile && it.extension == strings[10] }.orEmpty()) {
                val resolution = Win32Integration.readShortcutTarget(linkFile)
                // Shortcuts whose target cannot be read are skipped.
                if (resolution == null) {
                    continue
                }
                val target = resolution.target

                // A prefix match on the canonical channel path, so every shortcut pointing
                // anywhere inside this channel is rewritten to the item's current target.
                if (target.startsWith(channelDir.canonicalPath)) {
                    Logger.debug("${strings[16]}${linkFile.absolutePath}")
                    ensureApplicationShortcut(item, linkFile.absolutePath)
                }
            }
        }
    }

    override fun cleanupOsLinks() {
        // With a pathInfix, only its subfolder of the applications location is checked.
        val existingLinksDir = if (pathInfix.isNotEmpty()) {
            StandardPaths.applicationsLocationFile / pathInfix
        } else {
            StandardPaths.applicationsLocationFile
        }
        Logger.info("${strings[3]}$existingLinksDir")
        for (linkFile in existingLinksDir.listFiles().orEmpty()) {
            // Files that are not readable shortcuts are skipped, not deleted.
            val resolution = Win32Integration.readShortcutTarget(linkFile) ?: continue
            // Only shortcuts whose target path no longer exists are deleted; a failed delete is
            // ignored.
            if (File(resolution.target).exists()) {
                continue
            }
            Logger.debug("${strings[11]}$linkFile")
            linkFile.delete()
        }
    }
}
