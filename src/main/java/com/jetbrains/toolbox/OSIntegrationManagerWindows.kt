package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) :
  OSIntegrationManagerImpl(commandLine, logFile) {

  private val binDir get() = div(StandardPaths.appLocalDataLocationFile, strings[33])

  override fun install(installTarget: String) {
    val success = try {
      installToBinDirectoryWindowsImpl(binDir)
      true
    } catch (e: Throwable) {
      Logger.error(e, strings[43] + e.message)
      false
    }

    runProduct(binDir, success)

    if (!success) {
      errorResult(strings[29])
    }
  }

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()

    Win32Integration.removeAutoRunEntry()

    Win32Integration.unregisterProtocolHandler(strings[31])

    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[5])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[42])
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (commandLine.isDebug) return
    Win32Integration.ensureStartMenuShortcut()
    Win32Integration.registerProtocolHandler(strings[26], OS.applicationExecutable)
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    val managers = ApplicationHandler.getApplicationManagers()
    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
      if (managers != null) return
    }
    Win32Integration.removeAutoRunEntry()
  }

  override fun openFile(filename: String) {
    Win32Integration.openExplorerAndSelect(File(filename).canonicalPath)
  }

  override fun openUrl(url: String) {
    if (OSIntegrationManagerImpl.tryRunSystemExecutable(strings[24], strings[39], strings[17] + url + '\"')) return
    Logger.info(strings[23] + url + strings[11])
    super.openUrl(url)
  }

  val fileManagerName: String get() = strings[38]

  fun openSystemProxySettings() {
    val executable = StandardPaths.findExecutable(strings[0])
    if (executable == null) {
      Logger.warn(strings[30])
      return
    }
    Processes.forkProcessNoWait(executable, listOf(strings[3]), null, runAsMode = Processes.RunAsMode.RunAsUser)
  }

  private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
    val binPath = bin.absolutePath
    Logger.info(strings[22] + StandardPaths.applicationDir + strings[27] + binPath)

    val uninstallDir = File(binPath + strings[25])
    val tempInstallDir = File(binPath + strings[46])

    if (tempInstallDir.exists()) {
      Logger.info(strings[6] + tempInstallDir.absolutePath + strings[9])

      ensureSuccess(strings[35]) {
        removeDirectoryRecursive(tempInstallDir)
      }
    }

    ensureSuccess(strings[20]) {
      tempInstallDir.mkdirs()
      removeDirectoryRecursive(tempInstallDir)
    }

    if (uninstallDir.exists()) {
      Logger.info(strings[28] + uninstallDir.absolutePath + strings[21])

      ensureSuccess(strings[20]) {
        removeDirectoryRecursive(uninstallDir)
      }
    }

    ensureSuccess(strings[20]) {
      copyRecursively(StandardPaths.applicationDir, uninstallDir)
    }

    //directory must be deleted in order to perform the move
    if (bin.exists()) {
      var moveSuccess = false
      var tries = 0
      while (!moveSuccess && tries++ <= 5) {
        runCatching {
          moveFile(bin, tempInstallDir)
        }
          .onSuccess {
            moveSuccess = true
          }
          .onFailure {
            Thread.sleep(1)
          }
      }

      if (!moveSuccess) errorResult(strings[32] + bin.absolutePath + strings[10] + tempInstallDir.absolutePath + strings[15])
    }

    runCatching {
      moveFile(uninstallDir, bin)
    }.onFailure {
      moveFile(tempInstallDir, bin)
      errorResult(strings[45] + uninstallDir.absolutePath + strings[10] + bin.absolutePath + strings[44])
    }

    runCatching {
      Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                                     strings[18], strings[37], strings[16])
    }.onFailure {
      Logger.info(it)
    }

    removeDirectoryRecursive(tempInstallDir)

    Logger.info(strings[8] + bin + strings[2])
    return true
  }

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase,
                                       settingsManager: SettingsManager): OSLinks {
    return OSLinksWindows(strings[1], channelSettings)
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(47)
      var index = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 7
      var pos = -1
      var key = 37
      var lastBlob = false
      while (true) {
        pos++
        decoded[index++] = decrypt(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // each chunk is preceded by its length
          chunkLength = blob[pos].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        chunkLength = 25
        pos = -1
        key = 53
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 41
          1 -> 113
          2 -> 29
          3 -> 50
          4 -> 45
          5 -> 102
          else -> 78
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
