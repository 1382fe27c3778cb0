/*
 * Removes one locally installed build of an application. It shows a progress title, logs the
 * target folder and stops early if that folder is gone. Otherwise it asks
 * ApplicationUninstallAction to check for running applications and obtain the home folder, then
 * awaits the caller's callback, deletes the feed item's file and removes the home directory, in
 * that order. All log and message text comes from two arrays that the companion object fills once,
 * by XOR-decoding length-prefixed chunks of embedded blobs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationRemoveBuildAction(
    private val item: LocalFeedItem,
    private val callback: suspend () -> Unit,
    private val progress: ActionProgress
) {

    suspend fun start() {
        ApplicationHandler.applicationManagers()
        val title = ActionProgressTitle(
            i18n.tr(STRINGS[7]
                , item.feedItem.presentableFullName
                , item.feedItem.build
            ), i18n.tr(STRINGS[11])
        )
        progress.update(title, false)

        val applicationFolder = File(item.installDir)
        Logger.info(STRINGS[9]
            + item
            + STRINGS[3]
            + applicationFolder
            + STRINGS[2]
            + item.toDebugString()
        )
        // A missing install folder ends the action after a warning, so neither the callback nor
        // any deletion runs.
        if (!applicationFolder.exists()) {
            Logger.warn(STRINGS[4]
                + applicationFolder
                + STRINGS[1])
            return
        }
        // Anything the check throws goes to errorResult, with the item's full name and version
        // joined directly to the exception message.
        val applicationHome: File = try {
            ApplicationUninstallAction.checkRunningApplications(applicationFolder, false)
        } catch (e: Throwable) {
            errorResult(item.feedItem.presentableFullNameAndVersion + e.message, e)
        }
        // The callback is awaited before the marker file or the directory is touched.
        callback()
        removeMarkerFile()
        removeApplicationDir(item.feedItem, applicationHome)
    }

    /**
     * Deletes the item's feed file only when it already exists.
     */
    private fun removeMarkerFile() {
        val itemFile = item.getFeedItemFile()
        if (itemFile.exists()) {
            itemFile.delete()
        }
    }

    companion object {
        /**
         * Both arrays are built once, when the companion object is initialised, and every instance
         * shares them.
         */
        private val STRINGS: Array<String> = decodeActionStrings()
        private val DIR_STRINGS: Array<String> = decodeDirStrings()

        private fun removeApplicationDir(
            item: RemoteFeedItem,
            applicationHome: File
        ) {
            // A missing home folder is reported through errorResult, with the application type
            // inside the message, before the recursive removal call.
            if (!applicationHome.exists()) {
                errorResult(DIR_STRINGS[1] + item.applicationType + DIR_STRINGS[0])
            }
            removeDirectoryRecursive(applicationHome)
        }

        // Reads the length-prefixed chunks of two encoded blobs, the first with key 89, the second with key 77
        private fun decodeActionStrings(): Array<String> {
            // The array holds 13 slots, so the two blobs together must not yield more than 13
            // chunks.
            val strings = Array(13) { "" }
            var count = 0
            var blob = "A;Tu]n6t\u000f3:V\u007fX'6|*\u0019\u007fSn+g\u0002?~\u000638KuF'\u000dQ+PvO'>|2]\u007fY'\u000dQ+PvO'*v3VlNc\u000eA;Tu]n6t~_sGb+\u0010A;Tu]n6t~B*V'#\"#\u000cA;Tu]bxq+PvO\u000fA;Tu]n6t~[oBk<3"
            var length = blob.length
            var chunkLength = 8
            var key = 89
            var pos = -1
            var secondBlob = false
            // The first chunk's length is fixed at 8. Each later length is the code of the
            // character just after the previous chunk, and the pre-increment skips that character.
            // For example, the first chunk spans indices 0 to 7, the length is read from index 8,
            // and the next chunk starts at index 9.
            while (true) {
                pos++
                strings[count++] = decodeActionChunk(key, blob.substring(pos, pos + chunkLength))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = "R\$D`Lg-k&\u000eU/@aIz\"`jKgSv?\u000aE?Db[3'b:Y"
                length = blob.length
                chunkLength = 9
                key = 77
                pos = -1
            }
            return strings
        }

        /**
         * Each character is XORed with key xor a mask picked by index mod 7. At index 8 the mask
         * is 7, so with key 89 the character is XORed with 94. A one-character chunk is first
         * flipped with 1, and an empty chunk would fail at chars[0].
         */
        private fun decodeActionChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 74
                    1 -> 7
                    2 -> 96
                    3 -> 67
                    4 -> 114
                    5 -> 94
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Reads the length-prefixed chunks of a single encoded blob with key 75
        private fun decodeDirStrings(): Array<String> {
            // Only two slots exist, so the blob must split into at most two chunks, the first
            // being 15 characters long.
            val strings = Array(2) { "" }
            var count = 0
            val blob = "\u000e[\u0012Fpv8Z\u000c\u0015Z%v3\u0000\u0010lY\u001aY481A@\u0017P\"88H\u000c"
            val length = blob.length
            var chunkLength = 15
            var pos = -1
            while (true) {
                pos++
                strings[count++] = decodeDirChunk(75, blob.substring(pos, pos + chunkLength))
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = blob[pos].code
            }
            return strings
        }

        /**
         * Uses the same scheme as decodeActionChunk with its own masks. At index 0 with key 75 the
         * character is XORed with 75 xor 101, which is 46.
         */
        private fun decodeDirChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 103
                    2 -> 56
                    3 -> 126
                    4 -> 27
                    5 -> 83
                    else -> 28
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
