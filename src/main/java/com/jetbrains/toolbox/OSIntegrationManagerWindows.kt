/*
 * Installs, uninstalls and ties the app into Windows, and opens files, links and proxy settings
 * there. Install copies the running application directory into a staging folder, swaps it with the
 * existing bin directory under the app's local data location, then relaunches through runProduct.
 * Uninstall and ensureOSIntegration add or remove the Start menu shortcut, autorun entry and
 * protocol handler via Win32Integration. Every message, path and registry name comes from the
 * strings table, which the companion object rebuilds once when the class is first used.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) :
  OSIntegrationManagerImpl(commandLine, logFile) {

  /**
   * A getter, so the path is computed again from StandardPaths on every read.
   */
  private val binDir get() = StandardPaths.appLocalDataLocationFile.div(strings[33])

  override fun install(installTarget: String) {
    val success = try {
      installToBinDirectoryWindowsImpl(binDir)
      true
    } catch (e: Throwable) {
      Logger.error(e, strings[43] + e.message)
      false
    }

    // Runs whether or not the copy worked, with success passed along; the error result is raised
    // only after that.
    runProduct(binDir, success)

    if (!success) {
      errorResult(strings[29])
    }
  }

  /** The copy gets the integrate flag in place of the install flag: it ties the app in and does not install again. */
  override fun copyArguments(success: Boolean) = commandLine.installedCopyArguments(super.copyArguments(success))

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()

    Win32Integration.removeAutoRunEntry()

    Win32Integration.unregisterProtocolHandler(strings[31])

    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[5])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[42])
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Debug runs leave the shortcut, protocol handler and autorun untouched.
    if (commandLine.isDebug) return
    Win32Integration.ensureStartMenuShortcut()
    Win32Integration.registerProtocolHandler(strings[26], OS.applicationExecutable)
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    val managers = ApplicationHandler.getApplicationManagers()
    // The entry is kept only when enabled is true and getApplicationManagers returned non-null;
    // every other path ends in removeAutoRunEntry.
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
    // The system executable is tried first; only when that reports false does the base
    // implementation open the URL.
    if (OSIntegrationManagerImpl.tryRunSystemExecutable(strings[24], strings[39], strings[17] + url + '\"')) return
    Logger.info(strings[23] + url + strings[11])
    super.openUrl(url)
  }

  val fileManagerName: String get() = strings[38]

  override fun openSystemProxySettings() {
    val executable = StandardPaths.findExecutable(strings[0])
    // Without the executable, a warning is logged and nothing is launched.
    if (executable == null) {
      Logger.warn(strings[30])
      return
    }
    Processes.forkProcessNoWait(executable, listOf(strings[3]), null, runAsMode = Processes.RunAsMode.RunAsUser)
  }

  /**
   * Steps run in a fixed order: clear any stale temp folder, create and delete it once to check
   * the location is writable, rebuild the staging folder from applicationDir, move the old bin
   * aside, move staging into bin, then delete the old copy. If it returns at all, it returns true.
   */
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
      // tries is checked before it is incremented, so the loop makes at most six attempts (tries 0
      // through 5), sleeping 1 ms after each failure.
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

    // If staging cannot become bin, the old bin is moved back from the temp folder before the
    // error is reported.
    runCatching {
      moveFile(uninstallDir, bin)
    }.onFailure {
      moveFile(tempInstallDir, bin)
      errorResult(strings[45] + uninstallDir.absolutePath + strings[10] + bin.absolutePath + strings[44])
    }

    // Failure to write this registry value is only logged and does not stop the install.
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
      // The table holds 47 entries, filled in order from two encoded blobs.
      val decoded = arrayOfNulls<String>(47)
      var index = 0
      var blob = "o;Vcz,\u0007\u0008H1Ncg,\u0007\u007f\u0005,0Wym\u000ee:]ck3\u0007\"7H{\$o_\u0008y:Mdm'K8\u0011_;^c\u007f\"\u0019i\u0008|r~7\u0004c8K\u001d^1Ux~*\u0005ktL\u007fmc\u0004`0\u0018cm.\u001b,2W{l&\u0019,\u0008y:Mdm'K;\u000fE:Kci/\u0007i0\u0018~f7\u0004,\u0006,2Qe{7\u0004, W7\u0017,=V7|+\u000e,0]qi6\u0007xtZeg4\u0018i&\u0009y:Mdm'K=f\u0009y:Mdm'K=g\u0009y:Mdm'K=`\u0006,5K~l&\u0001s\u0001`\u0011_;^c\u007f\"\u0019i\u0008|r~7\u0004c8K\u0009y:Mdm'K=m\u001dO5Vyg7K|&]gi1\u000e, Pr(!\u0002bt^xd'\u000e~\u0006,2Qe{7\u0010E:Kci/\u0007e:_7n1\u0004at\u0008C\$]ya-\u000c,\u0008~!Vsd/X>\u000a\"!V~f0\u001fm8T\u0008h1Ncg,\u0007\u007f\u0004, W7\u0016^1Ux~*\u0005ktL\u007fmc\u0004`0\u0018tg3\u0012,\u0013E:Kci/\u0007m Qxfc\u000dm=Trl\u0016B;\u0018tg-\u001f~;T7x\"\u0005i8\u0018qg6\u0005h\u0008h1Ncg,\u0007\u007f\u000cO5Vyg7Ka;Nr(\u0003n=V"
      var length = blob.length
      // Only the first chunk of each blob has a fixed length (7 here, 25 in the second); the
      // length of each later chunk is the char code of the character just before it.
      var chunkLength = 7
      var pos = -1
      var key = 37
      var lastBlob = false
      while (true) {
        // pos starts at -1 and steps over the length character, so the first substring is blob[0
        // until 7].
        pos++
        decoded[index++] = decrypt(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // each chunk is preceded by its length
          chunkLength = blob[pos].code
          continue
        }
        // After the first blob is used up, the second is loaded with its own key and first-chunk
        // length, and the loop stops when that one runs out.
        if (lastBlob) break
        blob = "o4Iu}s\u0003d<P\u007f`+\u0003d<P\u007f`+\u0003d<P\u007f\u001d_%Fiw'[n!Ehn6[h,M'l6\u0016ldNht7\u001en\u0009i*]t}7[/r\u0009U*[sy?\u0017y \u0008Y<Xkw!\u001en\u001bi6D)|?\u00170\u0002Ak}\u0003\u0009s0Gdw?3}*Lk}!\u0009i*]t}7[(t\u0009i*]t}7[(u<O+Nso2\u0009y\u0018en{!\u0014o+NsD\u0004\u0012r Gpk\u000f8i6Zbv'-y6[nw='I*Aik'\u001ap(tC}%\u000fs+Dt\u0010_%Fiw'[u*[sy?\u0017&d\u000b<-Fsws\u000bp%Kb\u000c_%Fiw'[q+^b8\u000420Ew"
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
      // Single-character chunks get an extra XOR with 0x4e before the common decoding.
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
        // Each char is XORed with key XOR a mask picked by position modulo 7; for key 37 at
        // position 0 that is 37 xor 41 = 12, and for key 53 at position 1 it is 53 xor 113 = 68.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning means equal decoded strings share a single instance.
      return String(chars).intern()
    }
  }
}
