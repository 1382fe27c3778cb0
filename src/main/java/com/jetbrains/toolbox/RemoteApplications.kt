/*
 * Holds the current remote feed and patch item lists and replaces them either from bundled JSON
 * resources or from a download of several feed locations. Both refresh paths publish through one
 * signal: preloading fires it after every successful load, and downloading fires it only when a
 * list differs from the stored one. Callers read copies of the lists. Log messages, resource names
 * and feed location parts are looked up by index in a string table built once when the class is
 * first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import org.tinylog.kotlin.Logger

/**
 * Keeps the remote feed and patch items and refreshes them from the feed locations.
 */
internal class RemoteApplications(
  private val signatures: SignatureManager,
  private val capabilities: Capabilities,
  private val userId: String,
  jba: JetBrainsAccountProviderImpl,
  progressManager: ProgressManager,
  settingsManager: SettingsManagerImpl,
  downloadManager: DownloadManager
) : RemoteApplicationsAccess {

  companion object {
    /**
     * Built once, when the companion object is initialized; the indices used below refer to slots
     * of this table.
     */
    private val strings: Array<String> = decodeStrings()

    // Builds the encoded string table used for log messages, resources and feed locations
    private fun decodeStrings(): Array<String> {
      // Slots are filled in order through count as each chunk is decoded.
      val table = arrayOfNulls<String>(25)
      var count = 0
      // Each source string is a run of chunks, each preceded by one character whose code gives its
      // length; the first chunk's length is set separately below.
      var source = "v\\<#~t)pF;9uw)3,kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?l{F;15vlfV\u0019VB-1oygd\u0012=8~0{f_&\$~0ofW-#\u0008v\\<#~t)0\u0010,T,5\u007fc&nS >5vlfV\u0008v\\<#~t)6\u0008v\\<#~t)5\u0008v\\<#~t)4+kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?db['~}ulg\u0008v\\<#~t):\u0009v\\<#~t)2\u0002\u000a#W'\$iylp\u001ei\u0009v\\<#~t)2\u0000\u001aWZ,piudlF,p}ulgAi1iu)f_9\$b WZ,piudlF,p}ulgAi8t|m#\\&p~~}q[,#\u000eQW\$?ou)eW,4h*)\u0019O](4r~n#F!5;r|mV%5\u007f0ofW-#\u001d@S'>td)o](4;daf\u0012+%utefVi6~ump\u0005-T,5\u007f(kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?|pW;#4\u0011,T,5\u007fc&fJ=\"z>ofW-\u0008#B(\$xxlp"
      var length = "v\\<#~t)pF;9uw)3,kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?l{F;15vlfV\u0019VB-1oygd\u0012=8~0{f_&\$~0ofW-#\u0008v\\<#~t)0\u0010,T,5\u007fc&nS >5vlfV\u0008v\\<#~t)6\u0008v\\<#~t)5\u0008v\\<#~t)4+kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?db['~}ulg\u0008v\\<#~t):\u0009v\\<#~t)2\u0002\u000a#W'\$iylp\u001ei\u0009v\\<#~t)2\u0000\u001aWZ,piudlF,p}ulgAi1iu)f_9\$b WZ,piudlF,p}ulgAi8t|m#\\&p~~}q[,#\u000eQW\$?ou)eW,4h*)\u0019O](4r~n#F!5;r|mV%5\u007f0ofW-#\u001d@S'>td)o](4;daf\u0012+%utefVi6~ump\u0005-T,5\u007f(kF= h*&,A,\"myjfAg9ufho[-\u007f}ulgAf&*?|pW;#4\u0011,T,5\u007fc&fJ=\"z>ofW-\u0008#B(\$xxlp".length
      var chunkLength = '\u000f'.code
      var position = -1
      // The outer loop walks the first source with key 78. Once that source is used up, the inner
      // loop switches to the second source with key 79 (stage 0) and returns the table when that
      // source ends.
      outer@ while (true) {
        var key = 78
        position++
        var chunk = source.substring(position, position + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decode(key, toChars(chunk))
          when (stage) {
            0 -> {
              table[count++] = decoded
              position += chunkLength
              if (position < length) {
                // The character at the new position is the next chunk's length, and the position++
                // that follows skips past it.
                chunkLength = source[position].code
              } else {
                @Suppress("UNCHECKED_CAST")
                return table as Array<String>
              }
            }
            else -> {
              table[count++] = decoded
              position += chunkLength
              if (position < length) {
                chunkLength = source[position].code
                continue@outer
              }
              // The first source is used up, so decoding switches to the second source with a
              // first chunk length of 31, restarting at -1 so the increment lands on 0.
              source = "w]=\"\u007fu(vV0%:~n\"G 4:bma\\&5:sdmP#\u0014-U-4~b'oR!?7pzo\u001d.4\u007fu/jG<!i+'-@-#lxkg@f8tginZ,~|tmf@g'+>ecZ&|{ce,U-4~"
              length = "w]=\"\u007fu(vV0%:~n\"G 4:bma\\&5:sdmP#\u0014-U-4~b'oR!?7pzo\u001d.4\u007fu/jG<!i+'-@-#lxkg@f8tginZ,~|tmf@g'+>ecZ&|{ce,U-4~".length
              chunkLength = '\u001f'.code
              position = -1
            }
          }
          key = 79
          position++
          chunk = source.substring(position, position + chunkLength)
          stage = 0
        }
      }
    }

    /**
     * A one-character chunk gets an extra xor with 0x47 before the general decode; longer chunks
     * pass through unchanged.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x47).toChar()
      }
      return chars
    }

    /**
     * Xors each character with the key combined with one of seven masks chosen by index modulo 7,
     * so the pattern repeats every seven characters; the resulting string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 77
          1 -> 124
          2 -> 7
          3 -> 30
          4 -> 85
          5 -> 94
          else -> 71
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Both refresh paths fire this; listeners subscribe through getOnRemoteFeedUpdated.
   */
  private val onRemoteFeedUpdatedSignal = Signal<Unit>()

  private val myRemoteFeedDownloader = ApplicationFeedDownloader(
    signatures,
    capabilities,
    jba,
    settingsManager,
    downloadManager,
    progressManager
  )

  /**
   * Both lists are replaced as a whole and never mutated in place.
   */
  private var myFeedItems: List<RemoteFeedItem> = emptyList()
  private var myPatchItems: List<RemotePatchItem> = emptyList()

  /**
   * Returns a copy of the current snapshot.
   */
  override fun getRemoteFeed(): List<RemoteFeedItem> = myFeedItems.toList()
  override fun getRemotePatches(): List<RemotePatchItem> = myPatchItems.toList()

  /**
   * Loads the bundled feeds, adding one more resource only when OS.isMacArm(), parses each with
   * its own loader and joins their items in resource order. Patch items are left untouched. Any
   * failure in any resource is logged, leaves the previous feed in place and sends no signal. A
   * successful load always signals, even when the items are unchanged.
   */
  suspend fun preloadFeedFromResources() {
    Logger.debug(strings[16])
    val resources = listOfNotNull(
      strings[4],
      if (OS.isMacArm()) strings[23] else null,
      strings[20]
    )

    try {
      val mergedFeedItems = mutableListOf<RemoteFeedItem>()
      resources.forEach { resourceName ->
        val feedJson = javaClass.getResourceAsStream(resourceName).use { it.readAllBytes() }
        val feedJsonLoader = ApplicationFeedJSONLoader(signatures, capabilities)
        val feed = feedJsonLoader.parse(resourceName, feedJson)
        mergedFeedItems += feed.feedItems
      }

      myFeedItems = mergedFeedItems.toList()
    } catch (e: Throwable) {
      Logger.error(e, strings[17])
      return
    }

    onRemoteFeedUpdatedSignal()
  }

  /**
   * Downloads all locations through the shared downloader, then replaces each list only if it
   * differs by equality from the stored one. Returns true and fires the signal once when either
   * list changed, and false otherwise.
   */
  override suspend fun updateRemoteFeed(visibleProgress: Boolean): Boolean {
    Logger.debug(strings[2])

    val feeds = feeds()

    val result = myRemoteFeedDownloader.updateFeeds(
      feeds,
      visibleProgress
    )

    // A result with no feed items and no patch items is logged and passed to errorResult.
    if (result.feedItems.isEmpty() && result.patchItems.isEmpty()) {
      Logger.warn(strings[13])
      errorResult(strings[14])
    }

    Logger.warn(
      strings[15] +
        result.feedItems.size +
        strings[11] +
        result.patchItems.size +
        strings[21]
    )

    var changed = false

    if (result.feedItems != myFeedItems) {
      myFeedItems = result.feedItems
      changed = true
    }

    if (result.patchItems != myPatchItems) {
      myPatchItems = result.patchItems
      changed = true
    }

    if (changed) {
      onRemoteFeedUpdatedSignal()
    }

    return changed
  }

  override fun getOnRemoteFeedUpdated(): Slot<Unit> = onRemoteFeedUpdatedSignal.slot

  /**
   * Builds three locations, or four when OS.isMacArm(), keeping the listed order. The first
   * location is made per user by placing userId between two table entries.
   */
  private fun feeds(): List<FeedLocation> = listOfNotNull(
    FeedLocation(strings[19] + userId + strings[18]),
    FeedLocation(strings[8]),
    if (OS.isMacArm()) FeedLocation(strings[24]) else null,
    FeedLocation(strings[1])
  )
}
