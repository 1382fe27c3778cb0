/*
 * Tracks in-progress actions under a string key built from an application type and a channel id,
 * so that each key has at most one action at a time. Every subscribe variant goes through
 * startTask, which refuses new work while the global lock is set or the key is already held.
 * Otherwise it records the progress and emits a change signal. When the progress is destroyed, the
 * entry is removed and the signal fires again. The companion fills a string table at class load,
 * and the key builders and log messages read from it.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class ApplicationPendingActions(private val progressManager: ProgressManager) {
    private val emitOnPendingProgressChanged = Signal<String>()
    /**
     * Set only while the block passed to waitNoPendingActionsAndLockAll runs; while it is true,
     * startTask rejects every new action.
     */
    private val myGlobalLock = AtomicBoolean(false)
    /**
     * Maps each task key to its live progress; entries leave only through the progress's destroyed
     * callback.
     */
    private val myPending = ConcurrentHashMap<String, ActionProgress>()

    suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
        // Polls every 10 seconds until no action is pending, so the caller may wait for the full
        // length of the longest running action.
        while(myPending.isNotEmpty()){
            delay(10000)
        }
        myGlobalLock.set(true)
        try {
            block()
        } finally {
            myGlobalLock.set(false)
        }
    }

    fun isUnderProgress(item: LocalFeedItem) : ActionProgress? = myPending[key(item)]

    suspend fun subscribeUpdateAll(progress: ActionProgress) : ActionProgress? = startTask(strings[2], progress)

    suspend fun subscribePurgeOld(progress: ActionProgress) : ActionProgress? = startTask(strings[8], progress)

    suspend fun subscribe(item: LocalFeedItem, message: String, type: ActionProgress.ProgressType, cancelable: Boolean = true) : ActionProgress? {
        Logger.debug("${strings[3]}${message}${strings[9]}${item.installDir}")
        val progress = progressManager.createProgress(message, type, cancelable)
        // When startTask rejects the task, the progress created just above is scheduled for
        // deletion and null is returned.
        return (startTask(key(item), progress) ?: let { progress.deleteLater(); null })
    }

    suspend fun subscribe(item: LocalFeedItem, progress: ActionProgress) : ActionProgress?  = startTask(key(item), progress)

    suspend fun subscribe(item: InstallItem, channel: LocalChannel, progress: ActionProgress) : ActionProgress? = startTask(key(item, channel), progress)

    private fun key(item: LocalFeedItem) = "${strings[12]}${item.feedItem.applicationType}${strings[0]}${item.channelId}"

    private fun key(item: InstallItem, channel: LocalChannel) = "${strings[5]}${item.remoteItem.applicationType}${strings[13]}${channel.channelId}"

    val onPendingProgressChanged: Slot<String>
        get() = emitOnPendingProgressChanged.slot

    /**
     * Returns the same progress on success and null on rejection. Callers use null to tell that
     * nothing was started.
     */
    private suspend fun startTask(taskId: String, progress: ActionProgress) : ActionProgress? {
        if(myGlobalLock.get()) {
            Logger.warn(strings[7])

            return null
        }
        // putIfAbsent checks and inserts in one step, so two concurrent calls with the same key
        // cannot both register.
        if(myPending.putIfAbsent(taskId, progress) != null) {
            Logger.warn(strings[4] + taskId)

            return null
        }
        // Registers cleanup on destruction, which frees the key for a later action and tells
        // listeners that it was freed.
        progress.destroyed.invoke {
            myPending.remove(taskId)
            emitOnPendingProgressChanged.invoke(taskId)
        }
        emitOnPendingProgressChanged.invoke(taskId)
        return progress
    }

    companion object {
        private var strings: Array<String> = emptyArray()

        /**
         * Only single-character input is changed here, with an extra XOR against 0x43; longer
         * input passes through as it is.
         */
        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x43).toChar()
            }
            return charArray
        }

        /**
         * Each character is XORed with the key argument combined with a per-position value that
         * cycles every 7 positions. For example, with key 116 at position 3, the mask is 116 xor
         * 0x43 = 0x37.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            val length = chars.size
            while(i <length){
                val c = chars[i]
                val k: Int
                when(i % 7){
                    0->{k = 0x39}
                    1->{k = 0x19}
                    2->{k = 0x4}
                    3->{k = 0x43}
                    4->{k = 0x72}
                    5->{k = 0x3A}
                    else->{k = 0x43}
                }
                chars[i] = (c.code xor (key xor k)).toChar()
                ++i
            }
            return String(chars).intern()
        }

        init {
            // Decodes the string table from two length-prefixed encoded segments
            val table = Array(14) { "" }
            var index = 0
            var data = "wW\u000d8\u0003\u0005Dc*\u00179\u0008\u0008C&\u007f\u000a8\u001d\u0014Vr+\u001a,\u0001\u001c\u0009\u001e\u0019\u0011Er'Y*M\u0018\u000c\u000e\u0004^i \u0017,\u0001\u0002Rg*Nm\u001f\u0005Yh'Y*WP\u00059\u0002\u001f[<"
            var length = data.length
            // The first segment starts with a chunk of length 2; the second segment starts with a
            // chunk of length 6.
            var chunkLength = 2
            var pos = -1
            outer@ while (true) {
                // Chunks in the first segment use key 116, and chunks in the second segment use
                // key 108.
                var key = 116
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondSegment = false
                while (true) {
                    table[index++] = decodeString(key, toXorChars(chunk))
                    pos += chunkLength
                    if (pos < length) {
                        // The character after each chunk holds, as its code, the length of the
                        // next chunk. The chunk itself starts one position later.
                        chunkLength = data[pos].code
                        if (!secondSegment) {
                            continue@outer
                        }
                    } else {
                        if (secondSegment) {
                            // The table is published only after both segments have been consumed.
                            strings = table
                            break@outer
                        }
                        data = " \u001b\u001d\\{2\u001b\u0014\u0016\u001cFq8\\u\u0014\u001aJ>:@6\u001e\u000dK2v\\>\u001c\u0018_{2\u0009%\u0000\u001aH{{@9\u0011\u0005u\u0013\u0007]>\u000e \u001b\u001d\\{2\u000f!\u0010\u0010[>g\u001f\u000e \u001b\u001d\\{2\u000f!\u0010\u0010[>g\u001e\u0005!\u001a\u0007C\$\u0002oO"
                        length = data.length
                        chunkLength = 6
                        pos = -1
                    }
                    key = 108
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondSegment = true
                }
            }
        }
    }
}
