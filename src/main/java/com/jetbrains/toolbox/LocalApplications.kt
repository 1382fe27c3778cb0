/*
 * Keeps the in-memory view of installed, detected and in-progress applications, and starts the
 * actions that install, uninstall, remove, clean up and run them. updateLocalFeed reloads
 * installed items from localFeed and detected items from detectedFeed, and replaces the cached
 * lists only when their contents differ. It fires onLocalFeedUpdated on a change, and its first
 * completion unblocks runAfterDetection callers. allocNewChannel picks a free channel id and
 * records the channel as installing until its progress is destroyed, so localInstallingItems
 * reports a placeholder item meanwhile. Log and error texts come from a string table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(
  private val localFeed: LocalApplicationsFeed,
  private val detectedFeed: DetectedApplicationsFeed,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val appSettings: ChannelSettingsManager,
  private val jba: JetBrainsAccountProviderImpl
) : LocalFeedItemsProvider, LocalChannelProvider {
    /**
     * Cache of channels keyed by directory, filled by getChannel so each directory maps to one
     * LocalChannel object.
     */
    private val myLocalChannels: MutableMap<File, LocalChannel> =
            mutableMapOf<File, LocalChannel>()
    private var myLocalItems: List<LocalFeedItem> = listOf()
    private var myDetectedItems: List<LocalFeedItem> = listOf()

    /**
     * Channels allocated by allocNewChannel whose install has not ended, with the remote item
     * being installed; entries are removed when the action's progress is destroyed.
     */
    private val myInstallingItems: MutableMap<LocalChannel, RemoteFeedItem> =
            mutableMapOf<LocalChannel, RemoteFeedItem>()

    /**
     * Created with its single permit already taken, so withPermit suspends until updateLocalFeed
     * releases it after the first detection.
     */
    private val myFirstDetectionLock = Semaphore(1, 1)
    private val myFirstDetectionDone = AtomicBoolean(false)

    private val emitOnLocalFeedUpdated = Signal<Unit>()
    val onLocalFeedUpdated: Slot<Unit> get() = emitOnLocalFeedUpdated.slot

    /**
     * Installs the given item into the channel and refreshes its local feed item.
     *
     * Fails through errorResult when the installer action fails or the item cannot be refreshed.
     */
    suspend fun install(
            installItem: InstallItem,
            channel: LocalChannel,
            progress: ActionProgress,
            activationHandlers: List<ApplicationHandler>
    ): Pair<LocalFeedItem, PatchOutcome> {
            // The install directory is derived from the channel id and the remote item; it is
            // created if missing before the installer runs.
            val remoteItem = installItem.remoteItem
            val applicationDir =
                    localFeed.getInstallDir(
                            channelId = channel.channelId,
                            item = remoteItem
                    )

            if (!applicationDir.exists()) {
                Logger.info(strings[31] + applicationDir)
                applicationDir.mkdirs()
            }

            val result =
                    ApplicationInstallerAction(
                                    remoteItem,
                                    installItem.patches,
                                    applicationDir,
                                    LocalFeedItem.getFeedItemFile(applicationDir),
                                    progress,
                                    settingsManager,
                                    downloadManager,
                                    jba,
                                    activationHandlers
                            )
                            .start()

            // A failed install stops here through errorResult, so refreshItem only reads
            // directories where the installer did not report failure.
            if (result.details == InstallOutcome.FAILED) {
                errorResult(result.errorString)
            }
            // Any exception while re-reading the installed item is passed to errorResult with the
            // exception as cause.
            val item = try {
                localFeed.refreshItem(channel, applicationDir, remoteItem)
            } catch (ex: Throwable) {
                errorResult(strings[7] + ex.message, ex)
            }
            return item to result.patchDetails
    }

    suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
        Logger.info(strings[19] + item)
        ApplicationUninstallAction(item, progress).start()
    }

    /**
     * beforeRemove defaults to a no-op and is handed to the remove action unchanged.
     */
    suspend fun removeBuild(
        item: LocalFeedItem,
        progress: ActionProgress,
        beforeRemove: suspend () -> Unit = {}
    ) {
        Logger.info(strings[32] + item)
        ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
    }

    /**
     * latestDirs and beforeRemove go to the clean-up action as they are; this method only
     * constructs and starts it.
     */
    suspend fun cleanUp(
        items: List<LocalFeedItem>, progress: ActionProgress, latestDirs: List<File>,
        beforeRemove: suspend (LocalFeedItem) -> Unit
    ) {
        ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
    }

    /**
     * Returns the action without starting it; the caller decides when to run it.
     */
    fun run(item: LocalFeedItem) = ApplicationRunAction(item, appSettings)

    /**
     * Installed and detected items are merged and sorted together by version, so one list mixes
     * both sources.
     */
    fun getLocalFeed(): List<RemoteFeedItem> =
                (localInstalledFeed + localDetectedFeed).map { it.feedItem }.sortedWith(
                        RemoteFeedItem.compareByVersion
                )

    override val localDetectedFeed: List<LocalFeedItem> get() = myDetectedItems

    override val localInstalledFeed: List<LocalFeedItem> get() = myLocalItems

    /**
     * An installing channel is hidden once an installed item exists for the same channel
     * directory, so the same channel does not show up twice.
     */
    override val localInstallingItems: List<LocalFeedItem> get() {
        return myInstallingItems.entries
                .filter { myLocalItems.none {  i: LocalFeedItem ->
                    i.channel.channelDirectory == it.key.channelDirectory }
                }.map {
            // No build exists on disk yet, so a path under the channel directory named by the
            // build is used for both path arguments of the placeholder item.
            val fakePath = (it.key.channelDirectory / it.value.build).absolutePath
            return@map LocalFeedItem.localApplication(
                    it.value.toJson(),
                    fakePath,
                    fakePath,
                    it.key
            )
        }
    }

    /**
     * The first call for a directory fixes the channel's detected flag, application id and channel
     * id; later calls with the same directory return that cached object and ignore their
     * arguments.
     */
    override fun getChannel(
            dir: File,
            applicationId: String,
            channelId: String,
            detected: Boolean
    ): LocalChannel =
            myLocalChannels.computeIfAbsent(dir) {
                LocalChannel(
                        detected,
                        dir,
                        applicationId,
                        channelId,
                        false
                )
            }

    suspend fun updateLocalFeed() {
        Logger.debug(strings[10])
        var changed = false

        // Installed and detected items are loaded in separate try blocks, so a failure in one
        // still lets the other update.
        try {
            val newItems = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)

            // Comparing with deepEquals keeps the old list, and suppresses the signal, when a
            // reload yields the same items.
            if (!myLocalItems.deepEquals(newItems)) {
                myLocalItems = newItems
                changed = true
            }
        } catch (ex: Throwable) {
            // On failure the list is cleared and counted as a change, so listeners see the empty
            // feed.
            myLocalItems = emptyList()
            changed = true
            Logger.error(ex, strings[25])
        }

        try {
            val newItems =
                    detectedFeed.detectedItems(this).filter {
                        // A detected item is dropped if its directory holds a feed item file, or
                        // on macOS if a certain sibling exists in the parent of its application
                        // directory.
                        !(it.getFeedItemFile().exists() ||
                                (OS.isMac && (it.applicationDir.parentFile / strings[4])
                                        .exists()))
                    }.sortedWith(LocalFeedItem.compareByVersion)

            if (!myDetectedItems.deepEquals(newItems)) {
                myDetectedItems = newItems
                changed = true
            }
        } catch (ex: Throwable) {
            myDetectedItems = emptyList()
            changed = true
            Logger.error(ex, strings[24])
        }

        // Listeners are notified at most once per call, even when both lists changed.
        if (changed) {
            Logger.info(strings[20])
            emitOnLocalFeedUpdated()
        } else {
            Logger.debug(strings[5])
        }

        // compareAndSet makes only the first call release the permit; later calls skip the
        // release.
        if (myFirstDetectionDone.compareAndSet(false, true)) myFirstDetectionLock.release()
    }

    /**
     * Allocate a new channel directory for the given install item and register it as installing.
     * Also fires the local feed updated event, so the installing item shows up in the feed.
     *
     * @return the new LocalChannel to use
     */
    suspend fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
        val applicationType = item.remoteItem.applicationType
        val existingChannels =
                localInstalledFeed
                        .filter { it.feedItem.applicationType == applicationType }
                        .map { it.channelId }
                        .toSet()
        // Tries ids built from a fixed prefix plus 0, 1, 2 and so on, skipping ids used by
        // installed or installing channels of the same application type.
        var channelId: String
        var cnt = 0
        do {
            channelId = strings[11] + cnt++
            if (!(existingChannels.contains(channelId) ||
                            myInstallingItems.keys.any {
                                it.applicationType == item.remoteItem.applicationType && it.channelId == channelId
                            })
            ) {
                break
            }

            // cnt was already incremented, so this throws after ids 0 through 64 (65 tries) are
            // all taken; for example, if 0 and 1 are taken the loop stops at cnt 2 and uses id 2.
            if (cnt > 64) {
                Logger.error(strings[17] + item.toDebugString() + strings[13] + existingChannels)
                throw Exception(strings[22])
            }
        } while (true)

        val channelDir =
                localFeed.getChannelDir(
                        applicationType = applicationType,
                        channelId = channelId
                )
        channelDir.mkdirs()
        // The channel is built directly rather than through getChannel, so it is not put in the
        // directory cache.
        val channel = LocalChannel(false, channelDir, applicationType, channelId, true)

        // Registering before the signal lets localInstallingItems include this channel when
        // listeners react.
        myInstallingItems[channel] = item.remoteItem
        progress.destroyed { // when the action ends, remove the temporary installing channel
            // from the map and signal a feed refresh
            myInstallingItems.remove(channel)
            emitOnLocalFeedUpdated()
        }
        emitOnLocalFeedUpdated()
        // The directory was just created with mkdirs; if it already held files it is handed to
        // removeDirectoryRecursive.
        cleanupOldChannel(channel)
        return channel
    }

    /**
     * Acquiring and releasing the permit at once only waits for the first detection; once
     * released, later calls pass through without waiting.
     */
    suspend fun runAfterDetection(action: suspend () -> Unit) {
        // Wait until the first detection has released the lock, then run the action
        myFirstDetectionLock.withPermit { }
        action()
    }

    /**
     * Matches by directory, not by object identity, so a channel from getChannel for the same
     * directory also counts as installing.
     */
    override fun isInstalling(channel: LocalChannel): Boolean {
        return myInstallingItems.keys.any {
            it.channelDirectory == channel.channelDirectory
        }
    }

    companion object {
        /**
         * Seven values combined with a per-call key by decode, chosen by each character's
         * position.
         */
        private val XOR_KEYS = intArrayOf(105, 54, 109, 15, 13, 66, 3)

        // Encoded string table, decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Both packed strings are unpacked in order into one list, so an index into strings counts
         * across both calls.
         */
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(34)
            unpack("\u0019]\u000d\u0019]\u001dym#&\u0018V\u0010~(v\u000d\u0019]\u001dym#&\u0018V\u0010~(u\u000d\u0019]\u001dym#&\u0018V\u0010~(t\u000fBU\u000doljo\u0018V\u0005\$b4i\u0002\u0015 \\\u000bkdgr\u0003\\\u0004y(2h\u000f[\u0009do\"b\u000d\u0019]\u001dym#&\u0018V\u0010~(q\$/R\u0006dg3&\u001eV\u000exm4nLG\u0000o(.h\u001fG\u0009fd\"bLQ\u001dcd#<L\u000d\u0019]\u001dym#&\u0018V\u0010~(\u007f\u000d\u0019]\u001dym#&\u0018V\u0010~(~\u00149C\u000ck|.h\u000b\u0013\u0004ek&jLG\u0007ed4\u0003\u000f[E\u000e\u0019]\u001dym#&\u0018V\u0010~(v4\u0007LR\u0005ef &", 2, 5, result)
            unpack("Y\u001d]9-cf\u001dG\u000820\u007f>T\u000eY\u001d]9-cfX\u0016P>h6s\u000eY\u001d]9-cfX\u0016P>h6p\u0014b\u001c\u0008,:b#\u000c\u0010@+&i#@SN%:'\u000eY\u001d]9-cfX\u0016P>h6~\u000dy\u001dA\$;s'@\u001fA\$/'\u0013`\u001cK+\$'2C\u001cD9hd.M\u001dO/,\u000eY\u001d]9-cfX\u0016P>h5w\u0012b\u001c\u0008,:b#\u000c\u0010@+&i#@SA.\u000eY\u001d]9-cfX\u0016P>h5u\u001ao\u0012F\$'sf_\u0010I\$hc#X\u0016K>-cfX\u001cG&;\u001bo\u0012F\$'sf_\u0010I\$hn(_\u0007I&\$b\"\u000c\u0007G%\$t\u000eY\u001d]9-cfX\u0016P>h5p\u000eY\u001d]9-cfX\u0016P>h5q\u000eY\u001d]9-cfX\u0016P>h5~\u000eY\u001d]9-cfX\u0016P>h5\u007f\u000eY\u001d]9-cfX\u0016P>h4v\u0018o\u0001M+<n(KSA\$;s'@\u001f\u0008,'k\"I\u0001\u0008\u000f~\u0016E%>n(KSJ?!k\"\u000c\u000eY\u001d]9-cfX\u0016P>h4u", 15, 69, result)
            return result.toTypedArray()
        }

        // Each entry is preceded by a char holding its length; the first length is given
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // The first entry's length is passed in; each later length is stored as the character
            // right after the previous entry.
            var length = firstLength
            // Starting at -1 lets the increment at the top of the loop skip the length character
            // on every later pass. For example, with firstLength 2 the first entry is chars 0 and
            // 1, the length sits at 2, and the next entry starts at 3.
            var index = -1
            while (true) {
                index++
                out += decode(key, toChars(packed.substring(index, index + length)))
                index += length
                // Unpacking ends when an entry finishes exactly at or past the end of the packed
                // string.
                if (index >= packed.length) return
                length = packed[index].code
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character entry has its character also XORed with 3 before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with the call's key XORed with XOR_KEYS at its position
                // mod 7, so position 8 uses the second value.
                chars[index] = (chars[index].code xor (key xor XOR_KEYS[index % 7])).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }

        /**
         * Removes the channel directory when it already contains any files or folders.
         */
        fun cleanupOldChannel(channel: LocalChannel) {
            val channelDirectory = channel.channelDirectory
            if (!channelDirectory.exists() || !channelDirectory.isDirectory) return

            val files = channelDirectory.list()
            // A null listing, for example from an I/O error, is treated like an empty directory
            // and leaves it in place.
            if (files?.isNotEmpty() != true) return

            removeDirectoryRecursive(channelDirectory)
        }
    }
}
