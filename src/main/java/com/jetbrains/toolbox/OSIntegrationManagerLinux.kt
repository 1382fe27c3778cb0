package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv(strings[8])
                                   ?: StandardPaths.getApplicationFile().absolutePath
) : OSIntegrationManagerImpl(commandLine, logFile) {
  companion object {
    // Each blob holds chunks; the first chunk has a known length, every later one is prefixed by its length
    private val strings: Array<String> = run {
      val decoded = arrayOfNulls<String>(59)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 7, 93), Triple("", 9, 69))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded[count++] = decodeString(key, prepareKey(blob.substring(start, start + length)))
          start += length
          if (start >= blob.length) break
          length = blob[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    @JvmField
    val DesktopFilename: String = strings[40]

    private val companionStrings: Array<String> = run {
      val decoded = arrayOfNulls<String>(46)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 5, 48), Triple("", 26, 26))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded[count++] = decodeCompanionString(key, prepareCompanionKey(blob.substring(start, start + length)))
          start += length
          if (start >= blob.length) break
          length = blob[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val desktopFile = File(dir, companionStrings[16]).absolutePath
      val executableTarget = "${System.getenv(companionStrings[21]) ?: StandardPaths.getApplicationFile().absolutePath}${if (minimized) companionStrings[10] else companionStrings[35]}"
      val path = StandardPaths.getAppLocalDataLocationFile().div(companionStrings[8])
      val translations = mutableMapOf(
        companionStrings[37] to path.absolutePath,
        companionStrings[36] to executableTarget,
        companionStrings[39] to companionStrings[29],
        companionStrings[27] to companionStrings[13],
        companionStrings[45] to companionStrings[17],
        companionStrings[34] to companionStrings[5],
        companionStrings[43] to companionStrings[25],
        companionStrings[11] to companionStrings[24],
        companionStrings[26] to companionStrings[22],
        companionStrings[32] to companionStrings[2]
      )
      val extraActions = mapOf(
        companionStrings[14] to companionStrings[41],
        companionStrings[40] to companionStrings[30],
        companionStrings[7] to companionStrings[12],
        companionStrings[19] to companionStrings[0]
      )
      OSLinksLinux.writeDesktopFile(desktopFile, translations, extraActions)
      Logger.info(companionStrings[6] + desktopFile)
      Logger.info(companionStrings[33])
      try {
        val updateDesktopDatabase = StandardPaths.findExecutable(companionStrings[18])
                                    ?: errorResult(companionStrings[3])
        Processes.executeProcessAndWait(updateDesktopDatabase, listOf(companionStrings[42], companionStrings[15], companionStrings[44]))
      }
      catch (t: Throwable) {
        Logger.error(t, companionStrings[23])
      }
    }

    fun installDesktopFile() {
      val iconTarget = File(OSLinksLinux.iconFilename)
      try {
        if (iconTarget.exists() && !iconTarget.canWrite()) {
          iconTarget.setWritable(true, true)
        }
        javaClass.getResourceAsStream(companionStrings[31])!!.use { input ->
          iconTarget.outputStream().use { output ->
            input.copyTo(output)
          }
        }
        iconTarget.setReadable(true, false)
        iconTarget.setWritable(true, true)
        iconTarget.setExecutable(false, false)
      }
      catch (t: Throwable) {
        Logger.error(t, companionStrings[4])
      }
      val dir: File = StandardPaths.getApplicationsLocationFile()
      if (!dir.exists()) {
        dir.mkdirs()
      }

      installDesktopFileTo(dir, false)

      OSLinksLinux.updateIconCache()
    }

    fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
      for (executable in executables) {
        val f = StandardPaths.findExecutable(executable) ?: continue
        Processes.forkProcessNoWait(f, arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
        return
      }
      Processes.forkProcessNoWait(File(companionStrings[28], executables.first()), arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
    }

    private fun prepareKey(key: String): CharArray {
      val keyChars = key.toCharArray()
      if (keyChars.size < 2)
        keyChars[0] = (keyChars[0].code xor 0x41).toChar()
      return keyChars
    }

    private fun decodeString(key: Int, keyChars: CharArray): String {
      for (index in keyChars.indices) {
        val mask = when (index % 7) {
          0 -> 96
          1 -> 82
          2 -> 116
          3 -> 31
          4 -> 68
          5 -> 51
          else -> 65
        }
        keyChars[index] = (keyChars[index].code xor (key xor mask)).toChar()
      }
      return String(keyChars).intern()
    }

    private fun prepareCompanionKey(key: String): CharArray {
      val keyChars = key.toCharArray()
      if (keyChars.size < 2)
        keyChars[0] = (keyChars[0].code xor 0x67).toChar()
      return keyChars
    }

    private fun decodeCompanionString(key: Int, keyChars: CharArray): String {
      for (index in keyChars.indices) {
        val mask = when (index % 7) {
          0 -> 17
          1 -> 17
          2 -> 56
          3 -> 81
          4 -> 68
          5 -> 111
          else -> 103
        }
        keyChars[index] = (keyChars[index].code xor (key xor mask)).toChar()
      }
      return String(keyChars).intern()
    }
  }

  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()

    val target = if (installTarget.isNotEmpty()) {
      var timeout = 3000
      while (timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000)
        timeout -= 500
      }
      installTarget
    }
    else {
      val filename = StandardPaths.getApplicationFile().name
      binDir.div(filename).absolutePath
    }

    Logger.info(strings[30] + target)

    val stageFile = "$target${strings[41]}"

    var success =
      runCatching {
        File(executable).copyRecursively(File(stageFile), overwrite = true)
      }
      .onFailure { Logger.error(strings[20] + executable + strings[23] + stageFile) }
      .isSuccess

    val oldFile = File(target)
    if (success && oldFile.exists()) {
      success = oldFile.delete()
      if (!success) Logger.error(strings[48] + target)
    }

    if (success) {
      success = File(stageFile).renameTo(oldFile)
      if (!success) Logger.error(strings[4] + stageFile + strings[52] + target)
    }
    oldFile.setExecutable(true)

    runProduct(getBinDir(), success)

    if (!success) {
      errorResult(strings[53])
    }
  }

  override fun uninstall() {
    val file = StandardPaths.getApplicationsLocationFile().div(strings[27])
    ensureAutorun(false)
    file.delete()
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (!commandLine.isUpdateFailed) {
      val binDir = getBinDir()
      if (!executable.startsWith(binDir.absolutePath)) {
        Logger.info(strings[14])
        install(commandLine.installTarget)
        throw ExitAfterStartupTaskPerformedException(strings[10])
      }
      installDesktopFile()
      super.ensureOSIntegration(runOnStartup)
    }
  }

  private fun getBinDir(): File {
    val localData = StandardPaths.getAppLocalDataLocationFile()
    val binDir = localData.div(strings[6])

    // The bin directory may be a symlink; resolve it to its real location when possible.
    return runCatching {
      binDir.toPath().toRealPath().toFile().also {
        Logger.info(strings[7] + it)
      }
    }.getOrElse {
      Logger.info(strings[11] + it.message)
      binDir
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (enabled == true) {
      // Create the target folder if it doesn't exist.
      val autostartFolder = StandardPaths.getConfigLocationFile().div(strings[16])
      if (!autostartFolder.exists()) {
        autostartFolder.mkdir()
      }

      installDesktopFileTo(autostartFolder, true)
    }
    else {
      StandardPaths.getConfigLocationFile().div(strings[13]).div(strings[40]).delete()
    }
  }

  override fun openFile(filename: String) {
    val openCmd = StandardPaths.findExecutable(strings[2])
    if (openCmd != null) {
      Processes.forkProcessNoWait(openCmd, listOf(filename), null, runAsMode = Processes.RunAsMode.RunAsUser)
      return
    }

    // Fall back to opening the parent folder
    val fileManager = StandardPaths.findExecutable(strings[1])
    fileManager?.let {
      Processes.forkProcessNoWait(fileManager, listOf(File(filename).parent), null, runAsMode = Processes.RunAsMode.RunAsUser)
    }
  }

  override fun openUrl(url: String) {
    if (tryRunSystemExecutable(strings[34], url)) return

    if (OS.xdgCurrentDesktop.contains(strings[22], ignoreCase = true)) {
      if (tryRunSystemExecutable(strings[3], url)) return
    }

    Logger.info(strings[5] + url + strings[51])
    super.openUrl(url)
  }

  fun getFileManagerName(): String {
    val filemanager = StandardPaths.findExecutable(strings[54])
    return if (filemanager != null && filemanager.isFile && filemanager.exists()) {
      strings[18]
    }
    else {
      strings[45]
    }
  }

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager) : OSLinksLinux {
    return OSLinksLinux(StandardPaths.getApplicationsLocationFile().path, channelSettings)
  }

  // Picks a settings tool based on an environment variable; logs a warning when none matches.
  fun openSystemProxySettings() {
    val osProxy: String = System.getenv(strings[56]) ?: ""

    when {
      osProxy.startsWith(strings[33])
        -> runSystemExecutable(listOf(strings[43]), listOf(strings[58]))

      osProxy.contains(strings[46], ignoreCase = true)
        -> runSystemExecutable(listOf(strings[29], strings[26]), listOf(strings[0]))

      else -> {
        when(osProxy) {
          strings[31] -> runSystemExecutable(listOf(strings[57], strings[50]), listOf(strings[12]))

          strings[42] -> runSystemExecutable(listOf(strings[44]))

          strings[35] -> runSystemExecutable(listOf(strings[49]), listOf(strings[0]))

          else -> Logger.warn(strings[38] + osProxy)
        }
      }
    }
  }
}
