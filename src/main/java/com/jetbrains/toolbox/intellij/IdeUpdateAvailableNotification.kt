/*
 * Represents an IDE notification that offers an update for a locally installed item and starts
 * that update once the IDE server accepts it. Sending builds a payload from the remote item's
 * build and version, posts it and checks the reply status. On success it hands the update to the
 * application manager in a background coroutine. Text for log lines, the request and toString
 * comes from two string tables that the companion fills once, when the class is initialised.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class IdeUpdateAvailableNotification(val applicationManager: ApplicationManager, local: LocalFeedItem, val update: InstallItem) : IdeNotification(local) {

    override fun equals(other: Any?): Boolean {
        // Equality needs both the base comparison and the same offered remote item; a different
        // type gives null here and so false.
        return super.equals(other) && (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem
    }

    /**
     * The update is left out of the hash, so notifications that differ only in update share a hash
     * but still compare unequal.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }

    override suspend fun doSendNotificationAndWait() {
        val notification = IntelliJApiUpdateNotification(
                update.remoteItem.build,
                update.remoteItem.version
        )
        // A null reply ends the send quietly; any other status than the expected one is logged and
        // ends it without updating.
        val result = postNotificationToIntelliJServer(local, strings[7], notification) ?: return
        if (result.status != strings[11]) {
            Logger.info("${strings[10]}${local.applicationType} ${local.channelId}${strings[6]}")
            return
        }
        // Launched in GlobalScope, so this method returns before the update finishes and the
        // update is not cancelled along with the caller.
        GlobalScope.launch {
            Logger.info("${updateStrings[0]}${local.applicationType} ${local.channelId}${updateStrings[2]}")
            applicationManager.updateApplication(local.applicationType, local.channelId)
        }
    }

    override fun toString(): String {
        return "${strings[12]}${local.channelId}${strings[8]}${local.feedItem.name}${strings[3]}${local.feedItem.build}${strings[2]}${local.feedItem.presentableFullNameAndVersionAndBuild}${strings[5]}${update.remoteItem.build})"
    }

    companion object {
        private val DECODE_KEYS = intArrayOf(65, 13, 14, 103, 18, 51, 41)
        private val UPDATE_DECODE_KEYS = intArrayOf(18, 23, 110, 125, 117, 67, 39)

        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(13) as Array<String>

        @Suppress("UNCHECKED_CAST")
        private val updateStrings = arrayOfNulls<String>(3) as Array<String>

        init {
            val next = unpack("}*2]>\u001e\u0008f+3\u000e(\u001f\u000e|\u0007\$d![7\u0016]\u0008\$d%[2\u0016\u00045\u0008f+3\u000e.\u0009\u0005l\u0009\$d2^?\u001b\u0014my\u00192d3F>Z)L\u0001gE>\u001f\u0010{d.Z(Z\u0002}-+J\u0006}4#O/\u001f\u0007\$d)O6\u001f]", 6, 73, 0x29, DECODE_KEYS, strings, 0)
            // Continues filling strings at the slot where the first call stopped, so both calls
            // share one table.
            unpack("wf~\u000c\u007fHSv\u001f\u000b{uYEir\u007fwu\u001a`DY:w0\u000ddH\u0017*ct\u0018xH\u00170u0\u0006*ct\u0018xH'\u0016wu,|IV+vQ\u000fmD[>q|\u001cBBC6uy\u001amY^0}8\u001adLY1v|D", 8, 30, 0x29, DECODE_KEYS, strings, next)
            unpack("pP=+6\u001d~B\u0000-\"'TdJO5pb\u0006PN,9'\u0010\u0011\u0005A*j+\u0000c\u0005i\u001d\u000fb\u0015cNE=", 19, 55, 0x27, UPDATE_DECODE_KEYS, updateStrings, 0)
        }

        // Splits a packed string table into length-prefixed chunks and decodes each into the target array.
        private fun unpack(packed: String, firstLength: Int, key: Int, shortMask: Int, keys: IntArray, into: Array<String>, start: Int): Int {
            var next = start
            var length = firstLength
            var index = 0
            // Every chunk after the first is preceded by one char whose code gives its length;
            // with firstLength 6 the first chunk is chars 0 to 5, char 6 holds the next length and
            // that chunk starts at 7. The next free slot is returned.
            while (true) {
                into[next++] = decode(packed.substring(index, index + length), key, shortMask, keys)
                index += length
                if (index >= packed.length) return next
                length = packed[index].code
                index++
            }
        }

        private fun decode(chunk: String, key: Int, shortMask: Int, keys: IntArray): String {
            val chars = chunk.toCharArray()
            // A one-char chunk gets an extra xor with shortMask before the shared step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (i in chars.indices) {
                // Each char is xored with key combined with one of the seven keys, chosen by
                // cycling through position.
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
