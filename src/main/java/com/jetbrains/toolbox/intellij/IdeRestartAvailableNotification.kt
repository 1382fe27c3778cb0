/*
 * Sends a running IDE an API update notification naming a newer remote build. If the IDE's reply
 * carries one particular status, it waits in the background for the process ID in that reply to
 * exit, then activates the same application type and channel again. Any other reply is only
 * logged. The log and request texts come from string tables that unpackStrings builds once, in the
 * companion object.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class IdeRestartAvailableNotification(
  val applicationManager: ApplicationManager,
  local: LocalFeedItem,
  val actual: RemoteFeedItem
) : IdeNotification(local) {

  companion object {
    private val strings: Array<String> = unpackStrings(
      9,
      listOf(Triple("\u000eKc~\u000eY4\"W*d]\u000d?5W*x]H5zAs-ZE4zQo~ZL#.\u0003dbZD2?P\$,\u000f \u000eKo-gi\u0014zGonBD??G*yFHq(FyyO_%zLl-\u0006/M\u007f~KI\u0017`\u0003~eK\u000d\u0018\u001ef*fKH!)\u0003xx@C84D\u0006/M\u007f~KI \u0013Go_K^%;Q~LXL86BhaKc>.JldML%3Ld%\u0007(FyyO_%\u0007(FyyO_%", 47, 53), Triple("v\u000e<o\u0019\u001cv|A!!L\u001b{q\u0012h;\u000d\u000d", 20, 119)),
      0x64,
      intArrayOf(111, 22, 63, 56, 27, 24, 100)
    )

    private val restartStrings: Array<String> = unpackStrings(
      3,
      listOf(Triple("Ps9\"\u0010\u001chPe3d\u001a\u0000iPt\"c\u0007\u0006e\u001e`v\u0018'f?v\u001c\u001ckPa9pU\u0006d\u0015'\u001fF0R|\u0019cv\u0006\u0005i#q\u0010\u0016", 24, 1)),
      0xd,
      intArrayOf(113, 6, 87, 3, 116, 115, 13)
    )
  }

  override suspend fun doSendNotificationAndWait() {
    val notification = IntelliJApiUpdateNotification(actual.build, actual.version)

    // A null response ends the call without logging anything.
    val response =
      postNotificationToIntelliJServer(local, strings[7], notification) ?: return

    if (response.status != strings[6]) {
      Logger.info(strings[1] + local.applicationType + ' ' + local.channelId + strings[3])
    } else {
      // Launching in GlobalScope lets this method return while the wait and the reactivation
      // continue on their own.
      GlobalScope.launch {

        Logger.info(restartStrings[1] + response.pid + restartStrings[0] + local.applicationType + ' ' + local.channelId)
        // The wait is limited to 10000, so activation still runs if the process has not exited by
        // then.
        Processes.waitForPid(Pid(response.pid), 10000, false)

        applicationManager.activateApplication(local.applicationType, local.channelId, null)
      }
    }
  }

  override fun toString() = strings[5] + local.toDebugMessage() + ')'
}

// Decodes a table of length-prefixed, XOR-masked string segments
private fun unpackStrings(
  count: Int,
  segments: List<Triple<String, Int, Int>>,
  singleCharMask: Int,
  masks: IntArray
): Array<String> {
  val result = arrayOfNulls<String>(count)
  var index = 0
  for ((packed, firstLength, key) in segments) {
    var length = firstLength
    // pos starts at -1, so the first increment reads from index 0. Later increments step over the
    // length character.
    var pos = -1
    while (true) {
      pos++
      val chars = packed.substring(pos, pos + length).toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The mask cycles by position within the segment. For example, with seven masks, i=8 uses
        // masks[1].
        chars[i] = (chars[i].code xor (key xor masks[i % masks.size])).toChar()
      }
      result[index++] = String(chars).intern()
      pos += length
      if (pos >= packed.length) break
      // The character right after a segment gives the next segment's length. Only the first length
      // comes from the Triple.
      length = packed[pos].code
    }
  }
  // The cast relies on the segments filling all count slots.
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}
