/*
 * Handles application lifecycle events and keeps, for each installed item, a small holder file in
 * its install directory that records the helper path computed for it. storeItemHelperPath gets
 * that path from the subclass's getItemHelperPathImpl and writes it to the holder.
 * retrieveItemHelperPath reads the path back once and deletes the holder, so a later event finds
 * the value stored earlier even if the naming inputs have changed. Subclasses supply the path rule
 * and the five event handlers, and the companion decodes its string constants once when the class
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.FileUtil
import java.io.File

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {

    companion object {
        /**
         * Seven per-position values, cycled by index modulo 7 in decode; each decoded string
         * depends on this array, the block key and the block order.
         */
        private val MASKS = intArrayOf(83, 122, 109, 67, 105, 110, 106)

        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @JvmField
        val SYMLINK_FILENAME: String = strings[2]

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>()
            decodeBlock("%\u000f\u00094\u0009K_v\u0007\u0010>\u0014\u0013\u0017.\u0007%\u000f\u00094\u0009K^\u0008x\u000c\u0011+\u0000\u0002\u0001=\u0007%\u000f\u00094\u0009K\\", 15, 5, decoded)
            decodeBlock("*\u0002\u00141\u0008j\u0002\u0009y\u0012\u0010\u0013/", 4, 23, decoded)
            return decoded.toTypedArray()
        }

        // The first chunk's length is given; every later chunk is preceded by a char holding its length
        private fun decodeBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // Chunks are appended in order, so strings[n] depends on every earlier block; e.g.
            // firstLength 4 reads chars 0 to 3, then the char at 4 gives the next length n, read
            // from 5 up to 5+n.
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
            // Only a one-char chunk gets this extra XOR before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key is combined with the mask for the char's position, so the first and
                // eighth chars both use MASKS[0].
                chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
            }
            // Interning makes identical decoded strings share one instance.
            return String(chars).intern()
        }
    }

    abstract override suspend fun onApplicationInstalled(item: LocalFeedItem)

    abstract override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem)

    abstract override suspend fun onApplicationRemoved(item: LocalFeedItem)

    abstract override suspend fun onApplicationUninstalled(item: LocalFeedItem)

    abstract override suspend fun onApplicationRefresh(item: LocalFeedItem)

    /**
     * Overwrites any earlier holder content and returns the same path, so the caller and a later
     * retrieve agree on the name.
     */
    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        val path = getItemHelperPathImpl(item, getItemLinkName(item))
        val holder = getItemHelperPathHolder(File(item.installDir))
        holder.writeText(path)
        return path
    }


    protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
        val holder = getItemHelperPathHolder(File(item.installDir))
        // The holder is read only if it exists and is under FileUtil.KB bytes; otherwise the path
        // is recomputed from the current settings.
        val path = if (holder.exists() && holder.length() < FileUtil.KB) {
            holder.readText()
        } else {
            getItemHelperPathImpl(item, getItemLinkName(item))
        }
        // Deleted in every branch, so a second retrieve with no store in between recomputes the
        // path.
        holder.delete()
        return path
    }

    protected open fun getItemLinkName(item: LocalFeedItem) = item.feedItem.presentableFullName

    protected fun getCustomName(item: LocalFeedItem): String {
        val settings = channelSettings.loadChannelSettings(item)
        // Empty when no channel settings are loaded or no custom name is set; callers treat empty
        // as meaning no custom name.
        return settings?.customName ?: ""
    }

    protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        val itemDir = baseImageFeedItem.applicationDir
        // The holder is removed from the base image directory along with the feed item file below;
        // failed deletes are ignored.
        getItemHelperPathHolder(itemDir).delete()
        val feedItemFile: File = LocalFeedItem.getFeedItemFile(itemDir)
        if (feedItemFile.exists()) {
            feedItemFile.delete()
        }
    }

    private fun getItemHelperPathHolder(dir: File): File {
        return File(dir, strings[5])
    }

    /**
     * Does nothing by default; a subclass overrides it to remove stale links.
     */
    open fun cleanupOsLinks() {}
}
