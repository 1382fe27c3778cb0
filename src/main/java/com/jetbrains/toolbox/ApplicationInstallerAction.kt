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
  
  suspend fun start(): InstallResult =
    doFetchAndInstall().let { result ->
      if (result.details == InstallOutcome.FAILED) return@let result
      
      try {
        targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
      } catch (e: Throwable) {
        return@let InstallResult(result.details, strings[48] + targetMarkerFile + strings[35]+e.message, result.patchDetails, false)
      }
      
      Logger.info(strings[28]+item.applicationType+' '+item.build+strings[33]+targetDirectory+'.')
      return@let result
    }
  
  suspend fun doFetchAndInstall() : InstallResult {
    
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
    
    try {
      this.prepareTargetDirectory()
    } catch (e: Throwable) {
      Logger.warn(strings[18] + e.message)
      return InstallResult(InstallOutcome.FAILED, strings[13] + e.message)
    }
    
    var patchOutcome = PatchOutcome.NO_PATCHES
    patch?.let { patchSequence ->
      try {
        patchOutcome = patchInstall(patchSequence)
      } catch (e: Throwable) {
        Logger.error(strings[6] + e.message + ' ' + patch)
        return InstallResult(InstallOutcome.FAILED, e.message ?: strings[58], PatchOutcome.FAILED_DOWNLOAD)
      }
      
      if (patchOutcome == PatchOutcome.SUCCEEDED) return InstallResult(InstallOutcome.SUCCEEDED, "", patchOutcome)
      
      Logger.error(strings[50]+(if(patchOutcome == PatchOutcome.FAILED_DOWNLOAD) strings[42] else strings[31])+strings[67])
      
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
  
  private fun uniqueDownloadFilename(item: DownloadableItem) =
    downloadManager.downloadDirectory / ((item.checksums.firstOrNull()?.value?.substring(0..8)) + '-' + filenameFromUrl(item.downloadUrl))
  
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
  
  private fun prepareTargetDirectory() {
    val nonNullInstallPath = targetDirectory
    
    try {
      nonNullInstallPath.removeDirectoryRecursive()
    } catch (e: Throwable) {
      Logger.info(e, strings[2] + nonNullInstallPath + ' ' + e.message)
      errorResult(strings[25] + nonNullInstallPath, e)
    }
    
    nonNullInstallPath.mkdirs()
    
    if (!nonNullInstallPath.exists()) {
      Logger.info(strings[14] + nonNullInstallPath)
      errorResult(strings[41] + nonNullInstallPath)
    }
    
  }
  
  private suspend fun downloadItem(
    session : DownloadSession,
    downloadableItem: DownloadableItem,
    myProgress: ActionProgress,
  ) : File {
    
    val url = downloadableItem.downloadUrl
    Logger.info(strings[11] + downloadableItem)
    
    val authHeader = getAuthHeaderIfRequired(downloadableItem, session, jba, settingsManager)
    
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
    val strings: Array<String>
    
    init {
      val decoded = arrayOfNulls<String>(68)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 23
      var index = -1
      var key = 96
      var secondPart = false
      while (true) {
        index++
        val chunk = source.substring(index, index + chunkLength)
        decoded[count++] = decode(key, unpack(chunk))
        index += chunkLength
        if (index < length) {
          // each following chunk is prefixed with its length
          chunkLength = source[index].code
          continue
        }
        if (secondPart) break
        source = ""
        length = source.length
        chunkLength = 47
        index = -1
        key = 79
        secondPart = true
      }
      strings = decoded as Array<String>
    }
    
    private fun unpack(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
      }
      return chars
    }
    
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
