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
      listOf(Triple("", 47, 53), Triple("", 20, 119)),
      0x64,
      intArrayOf(111, 22, 63, 56, 27, 24, 100)
    )

    private val restartStrings: Array<String> = unpackStrings(
      3,
      listOf(Triple("", 24, 1)),
      0xd,
      intArrayOf(113, 6, 87, 3, 116, 115, 13)
    )
  }

  override suspend fun doSendNotificationAndWait() {
    val notification = IntelliJApiUpdateNotification(actual.build, actual.version)

    val response =
      postNotificationToIntelliJServer(local, strings[7], notification) ?: return

    if (response.status != strings[6]) {
      Logger.info(strings[1] + local.applicationType + ' ' + local.channelId + strings[3])
    } else {
      GlobalScope.launch {

        Logger.info(restartStrings[1] + response.pid + restartStrings[0] + local.applicationType + ' ' + local.channelId)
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
    var pos = -1
    while (true) {
      pos++
      val chars = packed.substring(pos, pos + length).toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % masks.size])).toChar()
      }
      result[index++] = String(chars).intern()
      pos += length
      if (pos >= packed.length) break
      length = packed[pos].code
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}
