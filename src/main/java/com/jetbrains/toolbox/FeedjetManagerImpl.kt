/*
 * Handles incoming URIs that match a fixed host and path prefix. It reads a feed URL from the
 * query, downloads it through a DownloadManager session while showing a progress indicator, and
 * parses it with ApplicationFeedJSONLoader. If exactly one item results and some install handler
 * supports it, the item is emitted on the proposeInstallItem signal rather than installed.
 * installFeedjet is the separate entry that hands an item to the first supporting handler. All log
 * and UI texts are indexes into a string table built once in the companion's init block.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.util.FileUtil
import java.net.URI
import org.tinylog.kotlin.Logger

class FeedjetManagerImpl(
    private val signatures: SignatureManager,
    private val capabilities: Capabilities,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications
) : FeedjetManager, ProtocolHandler {

    /**
     * Both checks must pass: the host must equal one table entry exactly and the path must begin
     * with another.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == strings[30] && uri.path.startsWith(strings[2])
    }

    override suspend fun handle(uri: URI) {
        val query = parseQuery(uri)
        // A missing feed parameter ends handling silently, before any session or progress exists,
        // so nothing needs cleanup and no notification is shown.
        val feedUrl = query[strings[0]] ?: return
        Logger.info("${strings[18]}$feedUrl")
        val session = downloadManager.createSession()
        // The progress is created before the try, so the finally below removes it on every exit,
        // including cancellation, early returns and thrown exceptions.
        val progress = progressManager.createProgress(i18n.tr(strings[25]), ActionProgress.ProgressType.INFERIOR, true)
        try {
            val (downloadResult, body) = session.getAsync(feedUrl, null, FileUtil.MB, progress)
            // Cancelled returns quietly, while NotModified throws IllegalStateException out of
            // handle. Failed and a parse error both notify the user and return.
            when (downloadResult) {
                is DownloadResult.Cancelled -> return
                is DownloadResult.NotModified -> error("${strings[20]}$downloadResult")
                is DownloadResult.Failed -> {
                    Logger.warn("${strings[26]}$feedUrl${downloadResult.error}")
                    notifications.showErrorMessage(i18n.tr(strings[19], downloadResult.error))
                    return
                }
                is DownloadResult.Downloaded -> {
                    Logger.debug("${strings[33]}$feedUrl${strings[27]}${downloadResult.lastModified}")
                    val feed = try {
                        // A new loader is built per call. Any Throwable from parsing is caught,
                        // logged with its message and replaced by a generic error notification.
                        ApplicationFeedJSONLoader(signatures, capabilities).parse(feedUrl, body)
                    } catch (e: Throwable) {
                        Logger.warn("${strings[32]}$feedUrl ${e.message}")
                        notifications.showErrorMessage(i18n.tr(strings[16]))
                        return
                    }
                    val items = feed.feedItems
                    val count = items.size
                    Logger.info("${strings[14]}$count${strings[15]}$feedUrl")
                    items.forEach { Logger.debug(it.presentableFullNameAndVersionAndBuild) }

                    Logger.debug("${strings[3]}$feedUrl")

                    // Only a feed with exactly one item is acted on; zero items and two or more
                    // items give the same warning and notification.
                    if (count != 1){
                        Logger.warn(strings[22])
                        notifications.showErrorMessage(i18n.tr(strings[23]))
                    } else {
                        val item = items.first()
                        // Handlers are tried in list order and the first supporting one ends the
                        // search. For example, with handlers [A, B] where both support the item,
                        // the item is emitted once after A's check and B is never asked.
                        for (installHandler in installHandlers) {
                            if (installHandler.isSupportedFeedjetItem(item)) {
                                Logger.info("${strings[5]}${item.presentableFullNameAndVersionAndBuild}")
                                emitProposeInstallItem(item)
                                return
                            }
                        }
                        // This is reached only when no handler in the list supports the item.
                        Logger.warn("${strings[21]}${item.toDebugString()}")
                        notifications.showErrorMessage(i18n.tr(strings[13]))
                    }
                }
            }
        } finally {
            progress.deleteLater()
        }
    }

    /**
     * This uses the same first-match order as handle. If no handler supports the tool, it returns
     * without a warning or notification, after only the initial info log.
     */
    suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info("${strings[11]}${tool.toDebugString()}")
        for (installHandler in installHandlers) {
            if (installHandler.isSupportedFeedjetItem(tool)) {
                installHandler.installFeedjetItem(tool)
                return
            }
        }
    }

    /**
     * Handle emits here; listeners subscribe through the slot exposed by proposeInstallItem, which
     * reads the slot again on every access.
     */
    private val emitProposeInstallItem: Signal<RemoteFeedItem> = Signal()

    override val proposeInstallItem: Slot<RemoteFeedItem> get() =  emitProposeInstallItem.slot

    companion object {
        private val strings: Array<String>

        /**
         * This overwrites the given array in place, XORing each char with key xor a mask that
         * repeats every 7 positions. For example, index 8 uses the same mask as index 1 because 8
         * % 7 = 1. The result is interned.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) { 0 -> 115; 1 -> 80; 2 -> 47; 3 -> 78; 4 -> 15; 5 -> 119; else -> 98 }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * A one-char chunk is first XORed with 98 before decrypt. Longer chunks are passed
         * unchanged.
         */
        private fun toCharKey(value: String) =
            value.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 98).toChar() }

        // Decodes the length-prefixed string table in two passes with different keys.
        init {
            // The table has 35 slots. The cast to Array<String> below relies on both passes
            // together filling every one.
            val decoded = arrayOfNulls<String>(35)
            var count = 0
            var source = "Jn\u000f"
            var length = "Jn\u000f".length
            var chunkLength = 3
            var offset = -1
            var key = 76
            var secondPass = false
            while (true) {
                // Starting offset at -1 makes the first chunk begin at index 0. Later increments
                // step over the length char that precedes each chunk.
                offset++
                val chunk = source.substring(offset, offset + chunkLength)
                decoded[count++] = decrypt(key, toCharKey(chunk))
                offset += chunkLength
                // The char right after a chunk gives, as its code, the length of the next chunk.
                // When the source is exhausted, the pass ends.
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue
                }
                // The loop ends only after the second source has been consumed.
                if (secondPass) break
                source = "Bb\u000c~(\u0015E_f\u001fum\u0005\u0010\u0000\u0008\u001e{\u0003\u007f9TL]\u0016ww\u0008hm\\TT\u007f\u001e,!\\SEw\u0009,+ZR\u0011\u0006D|\u0018\u007f(Q\u0015a`\u0002|\"FI_uMx\"\u0015I_a\u0019m!Y\u0000\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0018x|\u001ex,YLX|\u000a,+GO\\2\u000c,!\\NZ(M\u0006D|\u0018\u007f(Q)ez\u0004\u007fmAO^~Mo,[N^fMn(\u0015I_a\u0019m!YEU2\u000b~\"X\u0000P2\u0001e#^\u000dez\u0008,+PEU2\u0005m>\u0015\u0008\u0011{\u0019i F\u001a\u0011\u0017ez\u0008,+PEU2\u000em#[OE2\u000fimGEPv\u0006D|\u0018\u007f(Q\u000bww\u0008hmYI_yW,\u001drs\u0003b\"A\u0000U}\u001ab!ZAU2\u0019d(\u0015FTw\u00096mN\u0010L\u0013d|\u0008t=PCEw\u0009,,[SFw\u001f6m\u0014\u007f}Md,[D]w\u001f,\$[SEs\u0001`>\u0015&p2\u000bi(Q\u0000]{\u0003gmXUBfMb,XE\u0011w\u0015m.ALH2\u0002b(\u0015T^}\u0001.ez\u0008,!\\NZ5\u001e,+PEU2\u0009c(F\u0000_}\u0019,%ZLU2\u0008t,VT]kMc#P\u0000E}\u0002`\u0006D|\u0018\u007f(Q\u0017}}\u000ch\$[G\u0011f\u0005imAO^~J\u007fmSETv\u0016ww\u0008hmQOF|\u0001c,Q\u0000Ws\u0004`(Q\u000c\u0011\u0010\u001d2\u0001m>A\u0000\\}\u0009e+\\EU2\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0004Ww\u0008h\u0006D|\u0018\u007f(Q\u0015rs\u0003b\"A\u0000Cw\u000chmAHT2\u000bi(Q\u0000\u0011ww\u0008hmQOF|\u0001c,QEU(M\u0006D|\u0018\u007f(Q"
                length = "Bb\u000c~(\u0015E_f\u001fum\u0005\u0010\u0000\u0008\u001e{\u0003\u007f9TL]\u0016ww\u0008hm\\TT\u007f\u001e,!\\SEw\u0009,+ZR\u0011\u0006D|\u0018\u007f(Q\u0015a`\u0002|\"FI_uMx\"\u0015I_a\u0019m!Y\u0000\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0018x|\u001ex,YLX|\u000a,+GO\\2\u000c,!\\NZ(M\u0006D|\u0018\u007f(Q)ez\u0004\u007fmAO^~Mo,[N^fMn(\u0015I_a\u0019m!YEU2\u000b~\"X\u0000P2\u0001e#^\u000dez\u0008,+PEU2\u0005m>\u0015\u0008\u0011{\u0019i F\u001a\u0011\u0017ez\u0008,+PEU2\u000em#[OE2\u000fimGEPv\u0006D|\u0018\u007f(Q\u000bww\u0008hmYI_yW,\u001drs\u0003b\"A\u0000U}\u001ab!ZAU2\u0019d(\u0015FTw\u00096mN\u0010L\u0013d|\u0008t=PCEw\u0009,,[SFw\u001f6m\u0014\u007f}Md,[D]w\u001f,\$[SEs\u0001`>\u0015&p2\u000bi(Q\u0000]{\u0003gmXUBfMb,XE\u0011w\u0015m.ALH2\u0002b(\u0015T^}\u0001.ez\u0008,!\\NZ5\u001e,+PEU2\u0009c(F\u0000_}\u0019,%ZLU2\u0008t,VT]kMc#P\u0000E}\u0002`\u0006D|\u0018\u007f(Q\u0017}}\u000ch\$[G\u0011f\u0005imAO^~J\u007fmSETv\u0016ww\u0008hmQOF|\u0001c,Q\u0000Ws\u0004`(Q\u000c\u0011\u0010\u001d2\u0001m>A\u0000\\}\u0009e+\\EU2\u0006D|\u0018\u007f(Q\u0006D|\u0018\u007f(Q\u0004Ww\u0008h\u0006D|\u0018\u007f(Q\u0015rs\u0003b\"A\u0000Cw\u000chmAHT2\u000bi(Q\u0000\u0011ww\u0008hmQOF|\u0001c,QEU(M\u0006D|\u0018\u007f(Q".length
                // The second source has no leading length char, so its first chunk length is set
                // here and offset is reset to -1.
                chunkLength = 15
                offset = -1
                key = 66
                secondPass = true
            }
            // This cast is unchecked, so a slot still null would only fail later, where it is used
            // as a String.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
