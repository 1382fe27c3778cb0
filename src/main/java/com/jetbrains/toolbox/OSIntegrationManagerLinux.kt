/*
 * Integrates the application with a Linux desktop by copying the running executable into a
 * per-user bin directory, writing desktop entries for the applications menu and the autostart
 * folder, and refreshing the desktop database and icon cache. It also opens files, URLs and proxy
 * settings by launching external tools. ensureOSIntegration drives the flow: when the executable
 * is not yet inside the bin directory it calls install and then throws to end startup, otherwise
 * it writes the menu entry and defers to the base class. File names, command names and log text
 * come from two string tables that the companion object decodes once, when it is first loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * The executable path comes from an environment variable, falling back to the application's own
 * file. install copies from this path, and ensureOSIntegration compares it against the bin
 * directory.
 */
class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv(strings[8])
                                   ?: StandardPaths.applicationFile.absolutePath
) : OSIntegrationManagerImpl(commandLine, logFile) {
  companion object {
    // Each blob holds chunks; the first chunk has a known length, every later one is prefixed by its length
    private val strings: Array<String> = run {
      // The chunks of both blobs together must fill exactly these 59 slots. More chunks would
      // throw an index error, and fewer would leave nulls hidden behind the unchecked cast below.
      val decoded = arrayOfNulls<String>(59)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("Sj]5v\u001cw\u0008Sn\\6p\u0002iN\u0008EkNov\u001eyS\u0008VkLov\u001eyS\u000e~nG,v\u001a<OjG#t\u000b<\u0008r\u007fL,p\u0000{\u001d\u0003_fG\u000c\u007ffGb\u007f\u0001pYj[x9\u0008|_y\u000bT/[x\u0008Ha\\1|\u000a<\u0004\$taZ6x\u0002pXk\u0005bm\u0006y\u001dfG1m\u000fpQjMbz\u0001lD/Z6x\u001chN\u0019\u007ffGb\u007f\u0001pYj[bw\u0001h\u001d}L1v\u0002jXk\u0013b\u0005M}F:`\u0009\\z]-j\u001a}O{+s`]bj\u001a}O{L&9\u0008nRb\u00096q\u000b<_fGb\u007f\u0001pYj[n9\u0007rN{H.u\u0007rZ\u0009Ha\\1|\u000a<\u000c:\u0009\\z]-j\u001a}O{\u0009Ha\\1|\u000a<\u000c8\u0005{fE'j\u0009Ha\\1|\u000a<\u000c6\u000c~nG,v\u001a<^`Y;9\u0009Ha\\1|\u000a<\u000f>\u0003vKl\u0004\u001d{Fb\u0009Ha\\1|\u000a<\u000f;\u0009Ha\\1|\u000a<\u000f:\u0014Ha@6`C\u007fRa]0v\u00021^jG6|\u001c\u0010Yj_6v\u0001pN!M'j\u0005hR\u007f\u0009Ha\\1|\u000a<\u000f7\u0014ZaF/|C\u007fRa]0v\u00021^jG6|\u001c\u000etaZ6x\u0002pTaNbm\u0001<\u0003vKl\u0009Ha\\1|\u000a<\u000e=\u000ae\"j+w\u0000}P`G\u0008EkNov\u001eyS\u0005ha@6`\u0009Ha\\1|\u000a<\u000e9\u0009Ha\\1|\u000a<\u000e8\u0019haB,v\u0019r\u001dkL1r\u001asM/Z'j\u001duRa\u0013b\u0009Ha\\1|\u000a<\u000e6\u0010Yj_6v\u0001pN!M'j\u0005hR\u007f\u0004\u0013aL5\u0004eIj\u0007\u0011^fG,x\u0003sS\"Z'm\u001auShZ\u0016EiJ'-CoX{]+w\u0009o\u0010bH,x\u0009yO\u000c{fE'9\u0003}SnN'k\u0005zAf\u000f\\\u0009Ha\\1|\u000a<\u00098\u000e~nG,v\u001a<YjE'm\u000b<\u0014Ha@6`C\u007fRa]0v\u00021^jG6|\u001c\u000eNvZ6|\u0003oX{]+w\u0009o\u0017\u001dfGbm\u0006y\u001dkL\$x\u001bpI/K0v\u0019oX}\u0004\u001d{Fb\u0013taZ6x\u0002p\\{@-wNz\\fE'}\u0008Sn\\6p\u0002iN", 7, 93), Triple("VgP(dV|]o\u0013}Sv\u0005B#VwR\u007f\u000e^2Av\\e\u0015Q\u000fVnB.d\u001bw@cE3o\u0011w\u0010\u0007KrE-n\u0004o", 9, 69))) {
        var start = 0
        var length = firstLength
        while (true) {
          // Chunks are stored in the order they appear, so every strings[n] used elsewhere refers
          // to this order. For example, with firstLength 7 the first chunk is characters 0 to 6,
          // the character at 7 gives the next length L, and that chunk spans 8 to 7+L.
          decoded[count++] = decodeString(key, prepareKey(blob.substring(start, start + length)))
          start += length
          if (start >= blob.length) break
          // The length prefix is the character's code, so one chunk can be up to 65535 characters
          // long.
          length = blob[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    @JvmField
    val DesktopFilename: String = strings[40]

    /**
     * Uses the same chunk layout as strings but with its own 46 slots, key preparation and masks.
     */
    private val companionStrings: Array<String> = run {
      val decoded = arrayOfNulls<String>(46)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("G@d\u0012\u0011\u0008TO}\u0012\u0011;w\u0010\u0005G@d\u0012\u0011\u0011oN(\u0019\u00108zLHe\u0004T98TOl\u0017b@f\u000f\u001b+wHO{\u0015\u00153;\u0001U`\u0004T64NO\u0005G@d\u0012\u0011\u0016eD{\u000a\u00000'\u0001Ga\u000d\u0011\u007f SH|\u0015\u00111m\u0001\u0007wDz\u0012\u001d09\u0008HBg\u000fZ/9F\u0008TO}\u0012\u0011;w\u0018\u000e\u0001\u000c%\u000c\u001d1>LHr\u0004Tz\"\u000erUi\u0013\u0000*'vlK\u000d\u0015,\$\u0003\u0010\u000f8\u0008eD~\u0015\u001b0;R\u0019y\u000cO/;\u0012\u0012\u000c`}\u0015\u001b,#@S|L\u001116CMm\u0005\u0010ED~\u0015\u001b0;R\u000fl\u0004\u00074#NQ\u0010ED~\u0015\u001b0;R\u000fl\u0004\u00074#NQ\"hO{\u0015\u00153;\u0001@f\u0005T*'E@|\u0004T;2WDd\u000e\u0004:%\u0001Ug\u000e\u0018,\u0008YEoL\u00196:D\u0009oNL\u0008\u0007/;@X\u0009TO}\u0012\u0011;w\u0013\u0011\u0008`qX(9\u001e\u0010d", 5, 48), Triple("s&Q(6\u0010\u0010n&J*0\u0011\u0011ny\u000d/;\u0003\u0009ddN8e HjL%1\u0001]ynE\"-\u0001\u0018y+V#;U\u0011beIk6\u0014\u0013ogG9\u0008onT?1\u001a\u0011x\u000cOnT.2\u001a\u000dfnL?e\u0008FbO.\u000a\u000c\u000dn\u0004EjO.\u0008\$~Q9q\u0017\u0014e\u000bJ{R'7\u0016\u001c\u007fbM%\u000a\u007fdM'-N\u0014on\u0019\u0012\$oG=*\u001a\u0012gx\u000f\"=\u001a\u0013%{L,\u000dX\u007fC9*\u0000\u000dEdV\"8\u000c\u001cYnE\"-\u0001\u0018ybL,~\u0001\u0015n+N\"0\u001e]cjL/2\u0010\u000f\u0008_nP&7\u001b\u001cg\u0003+.W\u0004NsG(\u0004BhM%\u0009~eW8;\u0011]83\u0004_rR.\u0008@n[<1\u0007\u0019x\u0004\u007fyW.\u0007onD*+\u0019\u0009\u000aHjV.9\u001a\u000fbnQ\u0019s&Q(6\u0010\u0010n&J*0\u0011\u0011ny\u000d/;\u0003\u0009ddN8\u0007HdO&;\u001b\u0009", 26, 26))) {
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

    /**
     * Writes a desktop entry into dir through OSLinksLinux.writeDesktopFile, using a placeholder
     * map and an extra-actions map built from the table. It then runs a desktop database update
     * tool.
     */
    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val desktopFile = File(dir, companionStrings[16]).absolutePath
      // minimized picks one of two argument suffixes for the launch command. ensureAutorun passes
      // true, and installDesktopFile passes false.
      val executableTarget = "${System.getenv(companionStrings[21]) ?: StandardPaths.applicationFile.absolutePath}${if (minimized) companionStrings[10] else companionStrings[35]}"
      val path = StandardPaths.appLocalDataLocationFile.div(companionStrings[8])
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
      // A missing or failing update tool is only logged, so the desktop entry written above stays
      // in place. When findExecutable returns null, errorResult is reached, and anything it throws
      // is caught below.
      try {
        val updateDesktopDatabase = StandardPaths.findExecutable(companionStrings[18])
                                    ?: errorResult(companionStrings[3])
        Processes.executeProcessAndWait(updateDesktopDatabase, listOf(companionStrings[42], companionStrings[15], companionStrings[44]))
      }
      catch (t: Throwable) {
        Logger.error(t, companionStrings[23])
      }
    }

    /**
     * Copies the bundled icon to OSLinksLinux.iconFilename, writes the menu entry into the
     * applications directory and refreshes the icon cache. A failure with the icon is logged and
     * does not stop the later steps.
     */
    fun installDesktopFile() {
      val iconTarget = File(OSLinksLinux.iconFilename)
      try {
        // An existing read-only icon is made owner-writable first so that outputStream can
        // overwrite it.
        if (iconTarget.exists() && !iconTarget.canWrite()) {
          iconTarget.setWritable(true, true)
        }
        // If the resource is missing, !! throws a NullPointerException, which the catch below
        // logs.
        javaClass.getResourceAsStream(companionStrings[31])!!.use { input ->
          iconTarget.outputStream().use { output ->
            input.copyTo(output)
          }
        }
        // After these three calls the icon is readable by everyone, writable only by its owner and
        // executable by no one.
        iconTarget.setReadable(true, false)
        iconTarget.setWritable(true, true)
        iconTarget.setExecutable(false, false)
      }
      catch (t: Throwable) {
        Logger.error(t, companionStrings[4])
      }
      val dir: File = StandardPaths.applicationsLocationFile
      if (!dir.exists()) {
        dir.mkdirs()
      }

      installDesktopFileTo(dir, false)

      OSLinksLinux.updateIconCache()
    }

    /**
     * Launches the first name that findExecutable resolves, detached and as the user. If none
     * resolves, it falls back to the first name inside a fixed directory from the table, so
     * executables must not be empty or first() throws.
     */
    fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
      for (executable in executables) {
        val f = StandardPaths.findExecutable(executable) ?: continue
        Processes.forkProcessNoWait(f, arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
        return
      }
      Processes.forkProcessNoWait(File(companionStrings[28], executables.first()), arguments, null, runAsMode = Processes.RunAsMode.RunAsUser)
    }

    /**
     * A one-character chunk is XORed with 0x41 before decodeString runs, while longer chunks pass
     * through unchanged. A zero-length chunk would also enter this branch and throw on index 0.
     */
    private fun prepareKey(key: String): CharArray {
      val keyChars = key.toCharArray()
      if (keyChars.size < 2)
        keyChars[0] = (keyChars[0].code xor 0x41).toChar()
      return keyChars
    }

    /**
     * XORs each character with key xor a mask chosen by position modulo 7. For example, index 9
     * gives 9 % 7 = 2 and mask 116, so with key 93 the character is XORed with 93 xor 116 = 41.
     * The result is interned so that equal entries share one instance.
     */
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

    /**
     * Same as prepareKey but with 0x67.
     */
    private fun prepareCompanionKey(key: String): CharArray {
      val keyChars = key.toCharArray()
      if (keyChars.size < 2)
        keyChars[0] = (keyChars[0].code xor 0x67).toChar()
      return keyChars
    }

    /**
     * Same scheme as decodeString with different masks. For example, index 7 gives 7 % 7 = 0 and
     * mask 17, so with key 48 the XOR value is 48 xor 17 = 33.
     */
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
    // mkdir creates only the last directory level, so app local data must already exist.
    binDir.mkdir()

    // With an explicit target, this waits while scanProcPidCwd reports a match. Starting from 3000
    // and dropping by 1000 per round, that is at most three one-second sleeps.
    val target = if (installTarget.isNotEmpty()) {
      var timeout = 3000
      while (timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000)
        timeout -= 1000
      }
      installTarget
    }
    else {
      val filename = StandardPaths.applicationFile.name
      binDir.div(filename).absolutePath
    }

    Logger.info(strings[30] + target)

    // The copy goes to a staging path first, so the target is deleted and replaced only after a
    // complete copy exists.
    val stageFile = "$target${strings[41]}"

    var success =
      runCatching {
        File(executable).copyRecursively(File(stageFile), overwrite = true)
      }
      .onFailure { Logger.error(strings[20] + executable + strings[23] + stageFile) }
      .isSuccess

    val oldFile = File(target)
    // Each step runs only if the one before it succeeded, so a failed delete skips the rename and
    // keeps the staged copy.
    if (success && oldFile.exists()) {
      success = oldFile.delete()
      if (!success) Logger.error(strings[48] + target)
    }

    if (success) {
      success = File(stageFile).renameTo(oldFile)
      if (!success) Logger.error(strings[4] + stageFile + strings[52] + target)
    }
    // This runs whatever the outcome, on whatever file is now at the target path, and its result
    // is ignored.
    oldFile.setExecutable(true)

    // runProduct is given the outcome before the failure is raised through errorResult.
    runProduct(getBinDir(), success)

    if (!success) {
      errorResult(strings[53])
    }
  }

  /**
   * Removes the autostart entry first, then deletes a file in the applications directory. The
   * delete result is ignored.
   */
  override fun uninstall() {
    val file = StandardPaths.applicationsLocationFile.div(strings[27])
    ensureAutorun(false)
    file.delete()
  }

  /**
   * Does nothing at all when the update has failed. The bin directory comes from getBinDir, so the
   * prefix check compares against the resolved real path when resolution succeeded.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (!commandLine.isUpdateFailed) {
      val binDir = getBinDir()
      if (!executable.startsWith(binDir.absolutePath)) {
        Logger.info(strings[14])
        install(commandLine.installTarget)
        // Throwing here stops the rest of startup once the copy has been installed and launched.
        throw ExitAfterStartupTaskPerformedException(strings[10])
      }
      installDesktopFile()
      super.ensureOSIntegration(runOnStartup)
    }
  }

  private fun getBinDir(): File {
    val localData = StandardPaths.appLocalDataLocationFile
    // toRealPath fails when the path does not exist yet, so before the first install the
    // unresolved path is returned.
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
    if (enabled) {
      // Create the target folder if it doesn't exist.
      val autostartFolder = StandardPaths.configLocationFile.div(strings[16])
      if (!autostartFolder.exists()) {
        autostartFolder.mkdir()
      }

      installDesktopFileTo(autostartFolder, true)
    }
    else {
      // Deletes DesktopFilename inside a folder from the table, and the delete result is ignored.
      StandardPaths.configLocationFile.div(strings[13]).div(strings[40]).delete()
    }
  }

  override fun openFile(filename: String) {
    // Tries an opener tool with the file itself. If that tool is missing, a file manager is
    // started on the parent folder, and if neither is found nothing happens.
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
    // tryRunSystemExecutable returning true ends the method. The second tool is tried only when
    // XDG_CURRENT_DESKTOP-based detection in OS contains a specific table string.
    if (tryRunSystemExecutable(strings[34], url)) return

    if (OS.xdgCurrentDesktop.contains(strings[22], ignoreCase = true)) {
      if (tryRunSystemExecutable(strings[3], url)) return
    }

    Logger.info(strings[5] + url + strings[51])
    // Reached only when no tool above reported success.
    super.openUrl(url)
  }

  fun getFileManagerName(): String {
    // Returns one of two table strings depending on whether the looked-up executable resolves to
    // an existing regular file.
    val filemanager = StandardPaths.findExecutable(strings[54])
    return if (filemanager != null && filemanager.isFile && filemanager.exists()) {
      strings[18]
    }
    else {
      strings[45]
    }
  }

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager) : OSLinksLinux {
    return OSLinksLinux(StandardPaths.applicationsLocationFile.path, channelSettings)
  }

  // Picks a settings tool based on an environment variable; logs a warning when none matches.
  override fun openSystemProxySettings() {
    val osProxy: String = System.getenv(strings[56]) ?: ""

    // The checks run in order: a prefix match, then a case-insensitive substring, then exact
    // values. A value caught by an earlier branch never reaches the later ones.
    when {
      osProxy.startsWith(strings[33])
        -> runSystemExecutable(listOf(strings[43]), listOf(strings[58]))

      // When two candidates are listed, runSystemExecutable tries them in order and starts the
      // first one found.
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
