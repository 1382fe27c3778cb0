/*
 * Installs one build of an application into a target directory. It either applies a chain of
 * downloaded patches or, if there are none or patching does not succeed, downloads, verifies and
 * unpacks the full archive. start() runs doFetchAndInstall() and then records the installed feed
 * item as JSON in the marker file. doFetchAndInstall() reads that same marker first, so a build
 * that matches by ID and signature is not fetched again. Every download goes through a
 * DownloadManager session into its download directory and must pass ApplicationPackageVerifier
 * before use. Progress is reset once per phase.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n

import java.io.File

import org.tinylog.kotlin.Logger

class ApplicationInstallerAction(
  private val item : RemoteFeedItem,
  private val patch : InstallPatchSequence?,
  private val targetDirectory : File,
  private val targetMarkerFile : File,
  private val progress : ActionProgress,
  private val settingsManager: SettingsManager,
  private val downloadManager : DownloadManager,
  private val jba: JetBrainsAccountProviderImpl,
  private val activationHandlers : List<ApplicationHandler> = emptyList(),
) {
  
  /**
   * A FAILED result is passed through untouched. Any other outcome, including ALREADY_HERE,
   * rewrites the marker. If that write throws, the outcome is kept but the message is replaced by
   * the write error and the fourth argument becomes false. For example, a SUCCEEDED install whose
   * marker cannot be written still reports SUCCEEDED.
   */
  suspend fun start(): InstallResult =
    doFetchAndInstall().let { result ->
      if (result.details == InstallOutcome.FAILED) return@let result
      
      try {
        // The marker is written only after doFetchAndInstall returned a non-failed result, so it
        // never names a build whose install failed.
        targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
      } catch (e: Throwable) {
        return@let InstallResult(result.details, strings[48] + targetMarkerFile + strings[35]+e.message, result.patchDetails, false)
      }
      
      Logger.info(strings[28]+item.applicationType+' '+item.build+strings[33]+targetDirectory+'.')
      return@let result
    }
  
  /**
   * Every exception from the helpers is caught here and turned into an InstallResult. The returned
   * patch outcome records what happened to the patch chain, even when the full install ran
   * afterwards.
   */
  suspend fun doFetchAndInstall() : InstallResult {
    
    // An unreadable marker is logged and treated as absent. A same-ID item with a different
    // signature is still reported as ALREADY_HERE when no patches are offered. Only when patches
    // exist does the code log an error and go on to reinstall.
    if (targetMarkerFile.exists()) {
      val currentItem = try {
        jsonx.decodeFromString(RemoteFeedItem.serializer(), targetMarkerFile.readText())
      } catch (e: Throwable) {
        Logger.warn(e, strings[65] + targetMarkerFile)
        null
      }
      if (currentItem != null && currentItem.isEqualByID(item)) {
        if (ApplicationPackageVerifier.isSameBySignature(currentItem, item)) {
          Logger.info(strings[47])
          return InstallResult(InstallOutcome.ALREADY_HERE)
        } else {
          if (patch == null || patch.patches.isEmpty()) {
            Logger.warn(strings[16])
            return InstallResult(InstallOutcome.ALREADY_HERE)
          } else {
            Logger.error(strings[32]+targetDirectory)
          }
        }
      }
    }
    
    // The directory is emptied and recreated before anything is written into it.
    try {
      this.prepareTargetDirectory()
    } catch (e: Throwable) {
      Logger.warn(strings[18] + e.message)
      return InstallResult(InstallOutcome.FAILED, strings[13] + e.message)
    }
    
    var patchOutcome = PatchOutcome.NO_PATCHES
    // Any exception escaping patchInstall, including the cancellation raised inside it, is
    // reported as FAILED_DOWNLOAD with no fallback to a full install.
    patch?.let { patchSequence ->
      try {
        patchOutcome = patchInstall(patchSequence)
      } catch (e: Throwable) {
        Logger.error(strings[6] + e.message + ' ' + patch)
        return InstallResult(InstallOutcome.FAILED, e.message ?: strings[58], PatchOutcome.FAILED_DOWNLOAD)
      }
      
      // A successful patch chain skips the full download entirely.
      if (patchOutcome == PatchOutcome.SUCCEEDED) return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
      
      Logger.error(strings[50]+(if(patchOutcome == PatchOutcome.FAILED_DOWNLOAD) strings[42] else strings[31])+strings[67])
      
      // A patch chain that did not succeed may have left files behind, so the directory is wiped
      // again before the full archive is unpacked. For example, a patch download failure followed
      // by a good full install returns SUCCEEDED with FAILED_DOWNLOAD.
      try {
        this.prepareTargetDirectory()
      } catch (e: Throwable) {
        Logger.warn(strings[13] + e.message)
        return InstallResult(InstallOutcome.FAILED, strings[13] + e.message)
      }
      
    }
    
    try {
      fullInstall()
    } catch (e: Throwable) {
      return InstallResult(InstallOutcome.FAILED, e.message ?: strings[38], patchOutcome)
    }
    
    return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
  }
  
  /**
   * Runs two progress phases: a byte-counted download sized by item.downloadSize, then an
   * indeterminate extraction. Errors from either phase go through errorResult, and
   * doFetchAndInstall converts them to FAILED.
   */
  suspend fun fullInstall() {
    
    val title = ActionProgressTitle(
      i18n.tr(strings[24], item.presentableFullName, item.version),
      i18n.tr(strings[54])
    )
    
    progress.reset(ActionProgress.ProgressType.NORMAL, item.downloadSize, title)
    
    val downloadSession = downloadManager.createSession()
    val downloadedFile = try {
      // download archive
      downloadItem(
        downloadSession,
        item,
        progress,
      )
    } catch (e: Throwable) {
      Logger.warn(e, strings[7] + e.message)
      errorResult(strings[21] + e.message, e)
    }
    
    val extractTitle = item.presentableFullName.let { name ->
      val version = item.version
      
      // Only an applicationType equal to strings[20] gets the first pair of extraction titles;
      // every other type gets the second pair.
      when(item.applicationType) {
        strings[20] -> {
          ActionProgressTitle(
            i18n.tr(strings[56], name, version),
            i18n.tr(strings[44])
          )
        }
        else -> {
          ActionProgressTitle(
            i18n.tr(strings[63], name, version),
            i18n.tr(strings[12])
          )
        }
      }
    }
    
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, extractTitle, false)
    
    // unpack installer to the disk
    try {
      ApplicationPackageExtractor(item, downloadedFile, targetDirectory).extract()
    } catch (e: Throwable) {
      Logger.warn(e, strings[1] + e.message)
      errorResult(strings[30] + e.message, e)
    }
    
    Logger.info(strings[3]+item.applicationType+' '+item.build+strings[59]+targetDirectory+'.')
  }
  
  /**
   * Builds the cache path from the first nine characters of the first checksum (0..8 is
   * inclusive), a dash and the URL's file name. For example, checksum abcdef0123456789 with file
   * name app.tar.gz gives abcdef012-app.tar.gz. With no checksums the prefix is the text null,
   * because Kotlin concatenates a null String that way. A checksum shorter than nine characters
   * throws.
   */
  private fun uniqueDownloadFilename(item: DownloadableItem) =
    downloadManager.downloadDirectory / ((item.checksums.firstOrNull()?.value?.substring(0..8)) + '-' + filenameFromUrl(item.downloadUrl))
  
  /**
   * Downloads every patch first and applies them only when all downloads succeeded, preserving the
   * sequence order in patchesToApply. Progress totals the patch sizes, so patches of 10, 20 and 30
   * bytes give 60. A download error returns FAILED_DOWNLOAD and a patcher error returns FAILED.
   */
  private suspend fun patchInstall(patches: InstallPatchSequence) : PatchOutcome {
    
    val patchesToApply = mutableListOf<Pair<RemotePatchItem, File>>()
    
    val downloadSession = downloadManager.createSession()
    
    val totalPatchSize = patches.patches.fold(0L) { total, next -> total + next.size }
    
    progress.reset(
      ActionProgress.ProgressType.NORMAL,
      totalPatchSize,
      ActionProgressTitle(
        i18n.tr(strings[46], item.presentableFullName, item.version),
        i18n.tr(strings[34])
      )
    )
    
    for (patch in patches.patches) {
      // Cancellation is checked before each patch download, not during patch application.
      if (progress.isCancelled) errorResult(strings[22])
      
      Logger.debug(strings[10]+patch)
      
      val file = try {
        downloadItem(
          downloadSession,
          patch,
          progress,
        )
      } catch (e: Throwable) {
        Logger.warn(e, strings[45]+patch+strings[57]+e.message)
        return PatchOutcome.FAILED_DOWNLOAD
      }
      
      patchesToApply.add(Pair(patch, file))
    }
    
    Logger.info(strings[43])
    
    progress.reset(
      ActionProgress.ProgressType.INDETERMINATE,
      1L,
      ActionProgressTitle(
        i18n.tr(strings[23], item.presentableFullName, item.version),
        i18n.tr(strings[52])
      ),
      false
    )
    
    try {
      ApplicationPackagePatcher(patches.baseItem, patchesToApply, targetDirectory, activationHandlers).execute()
    } catch (e: Throwable) {
      Logger.error(e, strings[0] + e.message)
      return PatchOutcome.FAILED
    }
    
    return PatchOutcome.SUCCEEDED
  }
  
  /**
   * Throws through errorResult if the old tree cannot be removed. The return value of mkdirs is
   * ignored, but the existence check afterwards catches a directory that could not be created.
   */
  private fun prepareTargetDirectory() {
    try {
      removeDirectoryRecursive(targetDirectory)
    } catch (e: Throwable) {
      Logger.info(e, strings[2] + targetDirectory + ' ' + e.message)
      errorResult(strings[25] + targetDirectory, e)
    }
    
    targetDirectory.mkdirs()
    
    if (!targetDirectory.exists()) {
      Logger.info(strings[14] + targetDirectory)
      errorResult(strings[41] + targetDirectory)
    }
    
  }
  
  /**
   * Returns the verified cache file. A cancelled download is distinguished from a failed one by
   * checking progress. A Failed result carries its own error text, and any other non-Downloaded
   * result gets a fixed message.
   */
  private suspend fun downloadItem(
    session : DownloadSession,
    downloadableItem: DownloadableItem,
    myProgress: ActionProgress,
  ) : File {
    
    val url = downloadableItem.downloadUrl
    Logger.info(strings[11] + downloadableItem)
    
    val authHeader = downloadableItem.getAuthHeaderIfRequired(session, jba, settingsManager)
    
    // download to cache
    val fullOnDisk = uniqueDownloadFilename(downloadableItem)
    val result = session
      .getFile(url, fullOnDisk, downloadableItem.downloadSize, myProgress, authHeader)
    
    if (result !is DownloadResult.Downloaded) {
      when {
        myProgress.isCancelled -> errorResult(strings[55])
        else -> errorResult(if (result is DownloadResult.Failed) result.error else strings[19])
      }
    }
    
    try {
      // An item that is not a RemoteSignatureItem fails this cast inside the try and is handled
      // like a failed verification. On any failure the file is deleted so a bad copy is not left
      // at the cache path.
      ApplicationPackageVerifier.verify(downloadableItem as RemoteSignatureItem, fullOnDisk)
    } catch (e: Throwable) {
      fullOnDisk.delete()
      errorResult(strings[4] + e.message, e)
    }
    
    return fullOnDisk
  }
  
  // Messages are stored encoded and decoded once when the class is loaded.
  @Suppress("UNCHECKED_CAST")
  private companion object {
    /**
     * Indexed by position throughout the class, so the order of decoded entries must not change.
     */
    val strings: Array<String>
    
    init {
      // The two source blocks together must yield exactly 68 chunks. Otherwise the array overflows
      // or nulls slip through the unchecked cast below.
      val decoded = arrayOfNulls<String>(68)
      var count = 0
      var source = ",[{HXZ\\\u001b[>\u000eIRD\u001dW>\u001fAO@B\u0013\u000f;Rp\u0006GO\u0008\u000d]n\u0009KP\u0012X\u0018;Rp\u0006GO\u0008\u001b_{\u0009F\u001b\\\u0010V>\u000eGWL\u001dA>\u0009-]n\u0009KPM\u001c\u0013\u0016(R}\u0003I\\MXPv\u000dKP\u0008\u001eRw\u0004M_\u0012X\u000e1]m\u001cIWDXR}\u001cATF\u0011(Rj\u000b@RF\u001f\u0013x\u0009AWM\u001c\u0009>\u0011<\\i\u0006DTI\u001c\u0013x\u0009AWM\u001c\u0009>\u000c1]m\u001cIWDX@j\u000dX\u000d1]m\u001cIWDX@j\u0009\\^\u0012<\\i\u0006DTI\u001cZp\u000f\u0008KI\u000cPvH\u000c<\\i\u0006DTI\u001cZp\u000f\u0008\u000f-]n\u0009KPA\u0016T>\u000eAWM\u000b#;Rp\u0006GO\u0008\u0008A{\u0018IIMXGv\u000d\u0008RF\u000bG\u007f\u0004D\u001bN\u0017_z\u000dZ\u0001\u0008\u0019;Rp\u0006GO\u0008\u001bA{\u0009\\^\u0008\u000c[{HNTD\u001cVlH\u000c1]m\u001cIWDX]q\u001cM;+Rs\u000d\u0008Y]\u0011_zH_R\\\u0010\u0013q\u001c@^ZXPv\u000dKP[\u000d^mHIULX]qHXZ\\\u001b[%HC^X\u000c\u0013\u007f\u001b\u0008R\\XZm\u000e1]m\u001cIWDXW{\u001cIRD\u001b;Rp\u0006GO\u0008\u0008A{\u0018IIMXGv\u000d\u0008]G\u0014W{\u001a\u0012\u001b\u000f<\\i\u0006DTI\u001c\u0013x\u0009AWM\u001c\u000c\u001cVh\u001cGTD\u000b\u001e\u007f\u0018X\u0011<\\i\u0006DTI\u001c\u0013x\u0009AWM\u001c\u0009>\u0009;Rp\u000bMWD\u001dW\u0010(Rj\u000b@RF\u001f\u0013eXU\u001bSIN\u0013<\\i\u0006DTI\u001cZp\u000f\u0008@\u0018\u0005\u0013eYU\u0019;Rp\u0006GO\u0008\u000aVs\u0007^^\u0008\u000c[{HNTD\u001cVlH\u000c1]m\u001cIWDXZp\u000eG\u000d1]m\u001cIWDXVf\u001cZZ\u000a1]m\u001cIWD\u001dW>\u000c1]m\u001cIWDX^q\u001aM\u001b;Rp\u0006GO\u0008\u000d]n\u0009KP\u0008\u000c[{HXZK\u0013Ry\u000d\u0012\u001b\u0005\u0019Cn\u0004Q0,[{HJNA\u0014W>\u000cA]N\u001dAmHNIG\u0015\u0013w\u001c[\u001bN\u001dVzHMU\\\u000aJ%HXZ\\\u001b[w\u0006O\u001b\u0006XZp\u001cG\u001b\u0013<\\i\u0006DTI\u001cZp\u000f\u0008KI\u000cPv\u000d[\u0002B\u0013"
      var length = source.length
      var chunkLength = 23
      var index = -1
      var key = 96
      var secondPart = false
      while (true) {
        // Each chunk after the first is preceded by a character whose code is its length. This
        // increment steps past that character, or from -1 to 0 at the start of a block.
        index++
        val chunk = source.substring(index, index + chunkLength)
        decoded[count++] = decode(key, unpack(chunk))
        index += chunkLength
        if (index < length) {
          // each following chunk is prefixed with its length
          chunkLength = source[index].code
          continue
        }
        // After the first block is used up, the loop switches once to the second block with its
        // own first-chunk length and key. Then it stops.
        if (secondPart) break
        source = "\u0003tTgwud<}V\"'cf\$<R/bwl2x\u0011&ip'>o\u00115buc.<E('ai'}R,)\u000c\u001erB3fxkwnT4s\u000e\u001erB3fxkwzP.kqc\u000c\u001erB3fxkwlP5s\u000d\u001erB3fxkwlX\"dq\u0019\u0014}_)h`'4nT&sq'#tTga{k3yCg\u00083sF)k{f3!\u0007}E\$oqtwx^0ixh6xT#+4f'l]>nz`whY\"j\u0015\u001erB3fxk>rVgs|bwiA#f`b\u0016\u0014}_)h`'3sF)k{f3<A&swow\"\u0013sF)k{f3u_ '`o2<A&swo2o\u0011(a4|ga\u0011<6i\u0011\u0016pC\"fp~wu_4suk;yU\u001d\u0014}_)h`' nX3b4s?y\u0011*ffl2n\u0011!nxbw\u000c\u001erB3fxkwuE\"j\u0011\u0007}E\$o}i0<W&nxb3<\u0019\u000c\u001erB3fxkwi_.s\u0010\u0016lA+~}i0<A&swo2o\u000b\u001erB3fxkwy_#\u0017\u0013sF)k{f3u_ '`o2<A&d\u007ff0y\u0012\u0013sF)k{f3<R&iwb;pT#\u0010\u0002lU&s}i0<Jwz4|fa\u0002m<\u000f\u0007}E\$o}i0<W&nxb3\u0006wu_3h4\u000d\u001erB3fxkwoA&uq\u000d\u001erB3fxkwsE/bf\u000c\u001erB3fxkwpP4s\u0012\u001erB3fxk>rVg|\$zwg\u0000:\u000c\u001erB3fxkwhP.k\u001c\u0014}_)h`'%yP#'`o2<\\&u\u007fb%<W.kq'\u000c\u001erB3fxkwoE(w\u001e~0\u0011.igs6p].is'#tTgaak;<A&d\u007ff0y"
        length = source.length
        chunkLength = 47
        index = -1
        key = 79
        secondPart = true
      }
      strings = decoded as Array<String>
    }
    
    /**
     * Only one-character chunks get an extra XOR before decode; longer chunks pass through
     * unchanged. A zero-length chunk would throw on chars[0].
     */
    private fun unpack(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
      }
      return chars
    }
    
    /**
     * Each character is XORed with the key combined with a mask chosen by its position mod 7, so
     * the mask pattern repeats every seven characters. The result is interned, so equal messages
     * share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 24
          1 -> 83
          2 -> 126
          3 -> 8
          4 -> 72
          5 -> 91
          else -> 72
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
  
}
