/*
 * Keeps a JSON file of install, update, rollback and downgrade actions and replays it into an
 * in-memory stack of feed items, with the newest at index 0. The constructor replays the loaded
 * entries. addHistoryEntry applies one new action to the stack, appends it and rewrites the file;
 * an Install first resets both the log and the stack. The query methods use the stack to pick a
 * rollback target, order on-disk items and choose the active one, and getActiveItem can itself
 * record an Install. A replay failure throws away the whole history.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString

import java.io.File
import java.time.Instant

import org.tinylog.kotlin.Logger

/**
 * Open so that subclasses can override getActiveItem. myHistory is replaced, not emptied, whenever
 * the history is reset.
 */
open class LocalApplicationsHistory(
    private val myHistoryFilePath: File,
    private var myHistory: InstallationHistory
) {
    /**
     * Derived from the replayed entries, newest first. Every reset clears it together with
     * myHistory so the two stay consistent.
     */
    private val myItems: MutableList<RemoteFeedItem> = mutableListOf()

    init {
        for (entry in myHistory.history) {
            // Invalid entries are not replayed, but they stay in myHistory.history.
            if (!entry.item.isValid()) {
                Logger.debug(strings[19])
                continue
            }

            try {
                analyzeNewEntry(entry)
            } catch (e: Throwable) {
                Logger.debug(e.message)
                // A failure such as a rollback with fewer than two items drops the partial stack
                // and the whole history. The empty history is not saved here.
                myItems.clear()
                myHistory = InstallationHistory()
                break
            }
        }
    }

    fun addHistoryEntry(
        item: LocalFeedItem,
        action: HistoryAction,
        timestamp: Instant = Instant.now()
    ) {
        // An Install starts a fresh history, so the new entry becomes its only entry.
        if(action == HistoryAction.Install) {
            myHistory = InstallationHistory()
            myItems.clear()
        }

        val newEntry = InstallationHistoryEntry(action, item.feedItem, toISOString(timestamp))
        try {
            // The entry is replayed before it is appended, so an entry that fails is never added
            // or saved.
            analyzeNewEntry(newEntry)
            myHistory.history.add(newEntry)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (e: Throwable) {
            Logger.debug(e, strings[7])
            // On failure an empty history is also written to disk. If that write fails too, it is
            // only logged.
            myItems.clear()
            myHistory = InstallationHistory()

            try {
                saveHistory(myHistoryFilePath, myHistory)
            } catch(e: Throwable) {
                Logger.error(e, strings[10] + myHistoryFilePath)
            }
        }
    }

    @Throws
    private fun analyzeNewEntry(newEntry: InstallationHistoryEntry) {
        // Install and Update push the item; Rollback and Downgrade pop the current one. For
        // example, Install B1 and then Update B2 give [B2, B1], and a Rollback leaves [B1]. Any
        // other action leaves the stack unchanged.
        when(newEntry.action) {
            HistoryAction.Install, HistoryAction.Update -> {
                myItems.add(0, newEntry.item)
            }
            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                // At least two items are needed so that one is still current after the pop.
                if (myItems.size < 2) {
                    throw Exception(strings[6] + myHistoryFilePath)
                }
                myItems.removeAt(0)

                if (myItems.first() != newEntry.item) {
                    // A target that differs from the entry's item is only logged; the stack keeps
                    // the popped result.
                    Logger.debug(strings[4] + myItems.first() + strings[2] + newEntry.item)
                }
            }
            else -> { }
        }
    }

    fun getHistory(): List<InstallationHistoryEntry> = myHistory.history

    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        // With fewer than two builds on disk there is nothing to roll back to.
        if (feedItemsFromDisk.size < 2) return null

        // The first disk item is taken as the current build. The result is the disk item whose
        // build matches the history's rollback target.
        val rollbackItem = getRollbackItem(feedItemsFromDisk[0].build)
        if (rollbackItem != null) {
            return feedItemsFromDisk.find { it.build == rollbackItem.build }
        }
        return null
    }

    fun getRollbackItem(currentBuild: String) : RemoteFeedItem? {
        // return@forEach only skips to the next item. For example, with [B3, B2 (expired), B1] and
        // current build B3, the result is B1.
        myItems.forEach { item ->
            if (item.build == currentBuild) {
                return@forEach
            }

            item.expirationDate?.let {
                if (it.isBefore(Instant.now())) {
                    return@forEach
                }
            }

            return item
        }

        return null
    }

    /**
     * Disk items whose builds appear in the history come first, in history order; the rest keep
     * their original order at the end.
     */
    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>) : List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) return feedItemsFromDisk

        val itemsStack = feedItemsFromDisk.toMutableList()
        val sortedItems = mutableListOf<LocalFeedItem>()

        myItems.forEach {history->
            itemsStack
                .filter { it.build == history.build }
                .let {
                    sortedItems.addAll(it)
                    // Matched items are removed so they are not added again at the end.
                    itemsStack.removeAll(it)
                }

            Logger.debug(strings[1] + history.applicationType + ' ' + history.build + strings[14])
        }

        sortedItems.addAll(itemsStack)
        return sortedItems
    }

    fun getItems(): List<RemoteFeedItem> = myItems

    /**
     * History order takes priority: the newest history build found on disk wins. feedItemsFromDisk
     * must not be empty, or first() throws.
     */
    open fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>) : LocalFeedItem {
        if (myItems.isNotEmpty()) {
            myItems.forEach { item ->
                feedItemsFromDisk.forEach {
                    if (it.build == item.build) {
                        return it
                    }
                }
            }

            Logger.debug(strings[12])
        }

        //
        // No active item or it is missing in local installations.
        //
        val latestItem = feedItemsFromDisk.first()
        // Recording an Install here replaces the whole history with this single item.
        addHistoryEntry(latestItem, HistoryAction.Install)
        return latestItem
    }

    companion object {
        // Encoded message table, decoded once when the class is loaded.
        private val strings: Array<String> = ArrayList<String>(20).also {
            // Each call appends its decoded chunks in order, so every strings[n] index depends on
            // this call order.
            decodeChunks(it, ";(@/\u001aY-\u000a,O%UYe\u001diF(\u0006Yb\u000a0\u001b9*Z(\u0003H-\u001a<G-\u0011\u000dk\u000a&Ca\u001dD~\u000c&\\8O\u000d\u000dX;K1\u0019Ln\u001d-\u000e#\u000c\u000d\u000d\u000d'[2\u0010I-\u000c,V5U\u001e\u000e0 ]5\u001a_tX,@5\u0007T-\u000d\u000d'[2\u0010I-\u000c,V5U\u0018\u001d;(@/\u001aY-\u000a,M.\u0007I-\u000c!Ka\u001dD~\u000c&\\8UDcX(0 ]5\u001a_tX'A5U_h\u0019-O#\u0019H!X:Z \u0007Yd\u0016.\u000e UCh\u000fiA/\u0010\u000d\u000d'[2\u0010I-\u000c,V5U\u0015\u000d\u000d'[2\u0010I-\u000c,V5U\u0014\u0018;(@/\u001aY-\u000b(X\$UYe\u001diF(\u0006Yb\u000a0\u000e\u000e\u000d'[2\u0010I-\u000c,V5U\u001c<*6&\u000e#\u0000Da\u001ciG/UYe\u001diF(\u0006Yb\u000a0\u0002a\u0001Lf\u0011'Ia\u0001EhX'K6\u0010^y\u000e\u000d'[2\u0010I-\u000c,V5U\u001c>\u000aX ]a\u0014Ny\u0011?K", 23, 101)
            decodeChunks(it, "\u007fU)@b;_;\u000e|K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u0007rC\$K\u007f'\u000e\u007fU)@b;_~^\$G'nI\u000e\u007fU)@b;_~^\$G'nH\u000e\u007fU)@b;_~^\$G'nG%BR/Gh-\u0006*^2Gu&_e]|Ri0\u000bb^.\u0013s0\u0010f\u001b/Xn/\u000fo_", 'Z'.code, 23)
        }.toTypedArray()

        // Each chunk after the first is prefixed by a char holding its length.
        private fun decodeChunks(out: MutableList<String>, encoded: String, firstLength: Int, key: Int) {
            // index starts at -1 and is incremented first. Every chunk after the first therefore
            // begins one character after its length character; the first chunk begins at 0.
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out.add(decode(key, toChars(encoded.substring(index, index + length))))
                index += length
                if (index >= encoded.length) return
                length = encoded[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR before the general decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions. Each character is XORed with key xor
                // mask, so decoding the output again restores the input.
                val mask = when (i % 7) {
                    0 -> 29
                    1 -> 44
                    2 -> 75
                    3 -> 36
                    4 -> 16
                    5 -> 72
                    else -> 104
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Construction replays the loaded history, so a file that fails to replay gives an empty
         * in-memory history.
         */
        fun fromFile(path: File): LocalApplicationsHistory {
            val history = loadHistory(path)
            return LocalApplicationsHistory(path, history)
        }

        @Throws
        private fun loadHistory(path: File): InstallationHistory {
            return try {
                jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
            } catch (e: Throwable) {
                // An unreadable or invalid file is replaced on disk by an empty history. A failure
                // of that write propagates to the caller.
                InstallationHistory().also { saveHistory(path, it) }
            }
        }

        private fun saveHistory(path: File, history: InstallationHistory) {
            // The whole file is overwritten on every save.
            path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
        }
    }
}
