/*
 * Builds and maintains macOS helper application bundles in targetDir, one per installed item, each
 * pointing at that item's real bundle. On install or change, createLinkApp runs external processes
 * to prepare a temporary container from a system application bundle. It then patches the
 * container's plist with the item's name, version, icon and target location, and places the result
 * at a helper path saved through storeItemHelperPath. Refresh and uninstall read that saved path
 * back, so the helper is still found after its name changes. All literal strings and executable
 * paths come from two companion tables, built at class load by XOR-decoding embedded character
 * segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Creates link applications for installed items on macOS.
 */
class OSLinksMacApp(private val targetDir: File, channelSettings: ChannelSettingsManagerBase, private val settingsManager: SettingsManager) : OSLinks(channelSettings) {

  init {
    Logger.debug(strings2[6]+targetDir)
    // Remove stale files from the output directory
    try {
      // The filter's first lambda argument is the listed directory, not the entry, so the
      // per-entry check is the isFile test in forEach: only plain files ending with the bundle
      // suffix are removed.
      targetDir.listFiles { dir, name ->
        name.endsWith(strings2[52]) && (dir.isFile || dir.isDirectory)
      }?.forEach { if (it.isFile) removeFileOrDir(it) }
    } catch (t: Throwable) {
      // Cleanup failures are only logged, so construction never fails here.
      Logger.error(t)
    }
  }


  override val name: String get() = strings2[21]

  override suspend fun onApplicationInstalled(item: LocalFeedItem) {
    // The Dock restart flag is read from settings on every call, so a settings change applies to
    // the next rebuild.
    createLinkApp(item,settingsManager.settings.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
    createLinkApp(item,settingsManager.settings.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    // the link application is kept when the item is removed
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    // Only uninstall deletes the helper; onApplicationRemoved leaves it in place.
    removeLinkApp(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem) {
    // the stored helper path no longer matches the expected one: remove the old helper
    val storedHelperPath = retrieveItemHelperPath(item)
    // The expected path comes from the current link name. If a custom name is set after install,
    // for example, the stored and expected paths differ, so the old helper is deleted and a new
    // one is built.
    val expectedHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))
    if (storedHelperPath != expectedHelperPath) {
      Logger.info("${strings2[49]}$storedHelperPath${strings2[30]}$expectedHelperPath")
      removeFileOrDir(File(storedHelperPath))
    }
    // recreate the helper if it is missing or its path changed
    if (!File(storedHelperPath).exists() || storedHelperPath != expectedHelperPath)
      // This also rebuilds when the path is unchanged but the helper file has gone.
      createLinkApp(item,settingsManager.settings.tools.restartDockWhenUpdated)
  }

  override fun getItemLinkName(item: LocalFeedItem): String {
    // A custom name takes precedence once restricted characters are replaced. Without one, the
    // channel strings2[58] gets the plain presentable name and every other channel gets the name,
    // a space and the quality name.
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
    val feedItem = item.feedItem
    val presentableName = feedItem.presentableFullName
    return if (customName.isNotEmpty()) customName else when  {
      item.channelId == strings2[58] -> presentableName
      else -> "$presentableName ${feedItem.quality.name}"
    }
  }

  /**
   * The helper path is targetDir joined with the base name plus the suffix strings2[19], made
   * absolute.
   */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String) = targetDir.div("$baseName${strings2[19]}").absolutePath

  /**
   * Create a link application with the contents of an existing/active [item] and optionally update the macOS Dock, if an entry for this channel already exists.
   */
  private fun createLinkApp(item: LocalFeedItem, restartDock : Boolean) {
    // Non-macOS hosts and package types other than Dmg or Zip are skipped with a debug log, not an
    // error.
    if (!OS.isMac) {
      Logger.debug(strings2[0])
      return
    } else {
      if (item.feedItem.`package`.type != ApplicationPackageType.Dmg && item.feedItem.`package`.type != ApplicationPackageType.Zip) {
        Logger.debug(strings2[37])
        return
      }
    }

    val installDir = item.installDir

    // A null result from listFiles becomes an empty array, so a missing installDir falls into the
    // count check below.
    val inputApp = File(installDir).listFiles { dir, name ->
      name.endsWith(strings2[52]) && dir.isDirectory
    } ?: emptyArray()
    // Exactly one matching bundle directory is expected; zero or several go to errorResult.
    if (inputApp.size != 1) {
      Logger.debug(strings2[14] + inputApp.joinToString(strings2[42]) + strings2[1] + installDir)
      errorResult(strings2[15]+installDir)
    }
    val container = inputApp[0]
    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult(strings2[33] + targetDir)
    }
    // The helper path is recorded before building, so later refresh and remove calls read it back
    // through retrieveItemHelperPath.
    val expectedItemHelper = storeItemHelperPath(item)
    Logger.debug(strings2[43] + container)
    Logger.debug(strings2[10]+expectedItemHelper)

    // Each call gets a fresh temp directory, and the container is a fixed child name inside it.
    val tmp = createTempDir()
    val tmpContainer = tmp.div(strings2[26])

    val customName = getCustomName(item)
    // use the custom name if set, else the full name with version
    val appName = replaceRestrictedCharsAndTruncate(customName).let {
        // Unlike getItemLinkName, the fallback here is the full name with version.
        if (it.isEmpty()) item.feedItem.presentableFullNameAndVersion else it
    }

    val applicationFinderApp = StandardPaths.applicationDir.div(strings2[46]).div(strings2[2])
    // The source bundle must exist as a directory under StandardPaths.applicationDir, or
    // errorResult is reported.
    if (!applicationFinderApp.isDirectory) {
      errorResult(strings2[35]+applicationFinderApp.absolutePath)
    } else {
      val errorMessage = strings2[61]+appName+strings2[63]
      try {
        Processes.executeProcessAndWait(File(strings2[11]), listOf(strings2[45],applicationFinderApp.absolutePath,tmpContainer.absolutePath))
      } catch (e : Throwable) {
        // The failure message embeds appName and the exception message.
        errorResult("$errorMessage${strings2[24]}${e.message}", e)
      }
      // This call has no try block, so its exceptions propagate to the caller.
      Processes.executeProcessAndWait(File(strings2[12]), listOf(strings2[36],tmpContainer.toString()+strings2[13]))
    }

    tmpContainer.div(strings2[18]).mkdirs()

    // The installed bundle's plist supplies the icon path and the target location used below.
    val plistValues = PlistHelper.readPlist(container)


    val trgIcon = tmpContainer.div(strings2[38])
    // The old icon is deleted before copying, and a failed copy is only logged, so the helper can
    // end up without an icon.
    if (trgIcon.exists()) trgIcon.delete()
    val srcIcon = File(plistValues.iconFilePath)
    if (!srcIcon.isFile) {
      Logger.error(strings2[57]+plistValues.iconFilePath)
    } else {
      try {
        srcIcon.copyTo(trgIcon, true)
      } catch (e : Throwable) {
        Logger.error(strings2[56] + plistValues.iconFilePath + strings2[25] + trgIcon)
      }
    }
    // The version string is a prefix plus the full name and version, with every match of the regex
    // strings2[31] removed.
    val trgVersion = strings2[8] + item.feedItem.presentableFullNameAndVersion.replace(Regex(strings2[31]),"")
    // canonicalPath resolves symlinks, so the plist stores the real target location.
    val update = PlistHelper.PListUpdate(appName,trgVersion, item.feedItem.version,File(plistValues.targetLocation).canonicalPath,strings2[53])
    Logger.info(strings2[50] + update.targetLocation + strings2[44] + update.iconFilePath)
    PlistHelper.patchPlist(tmpContainer, update)

    // An existing helper is removed first; if removal fails, the error is logged and the build
    // continues.
    if (File(expectedItemHelper).exists() && !removeFileOrDir(File(expectedItemHelper)))
      Logger.error(strings2[39]+expectedItemHelper)

    try {
      Processes.executeProcessAndWait(File(strings2[5]), listOf(tmpContainer.canonicalPath, expectedItemHelper))
    } catch (e : Throwable) {
      // Failure is reported with both the helper path and the source container.
      errorResult("${strings2[48]}$expectedItemHelper${strings2[20]}$container${strings2[24]}${e.message}", e)
    }

    // The call returns whether a Dock entry exists for this channel directory; the Dock is
    // restarted only if it does and restartDock is set.
    val isDocked = NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath,item.applicationDir.absolutePath)
    if (isDocked && restartDock) {
      // restart the Dock
      Logger.info(strings2[3] + item.channel.channelDirectory)
      // When findExecutable returns null, the fixed path strings2[47] is used instead.
      val killAllExecutable = (StandardPaths.findExecutable(strings2[4]) ?: File(strings2[47]))
      try {
        Processes.executeProcessAndWait(killAllExecutable, listOf(strings2[7]))
      } catch (e: Throwable) {
        // A failed restart is logged and does not fail the link creation.
        Logger.error(strings2[28]+e.message)
      }
    }

  }

  /**
   * Remove the link application of the provided [item]
   */
  private fun removeLinkApp(item: LocalFeedItem) {
    // The stored path is used rather than a recomputed one, so a helper built under an earlier
    // name is still found.
    val itemHelperPath = retrieveItemHelperPath(item)
    val itemHelper = File(itemHelperPath)

    Logger.debug(strings2[40]+itemHelper)

    // A helper that is already absent is not an error; only a failed deletion is.
    if (itemHelper.exists() && !removeFileOrDir(itemHelper)) {
      errorResult(strings2[23] + itemHelper + strings2[27])
    }
  }

  companion object {

    /**
     * Deletion runs the executable decodedStrings[1] with argument decodedStrings[2]. The result
     * is true unless the process call throws, so it says nothing about whether the file is
     * actually gone.
     */
    fun removeFileOrDir(what: File): Boolean =
      decodedStrings.let {
        try {
          Processes.executeProcessAndWait(File(it[1]), listOf(it[2], what.absolutePath))
          true
        } catch (e: Throwable) {
          false
        }
      }

    /**
     * The first chunk is 4 chars long, and each later chunk is preceded by one char whose code
     * gives its length. Chunks are decoded with key 41 until the string is exhausted, filling a
     * 3-slot array, so one more chunk would overflow it.
     */
    private val decodedStrings : Array<String> = run {
      val strs = arrayOfNulls<String>(3)
      var cnt = 0
      val s = "Pn\u0011U\u0007\u0011c\u0016^@`b\u0003\u0013s\u0019"
      val len = s.length
      var count = 4
      var i = -1
      while (true) {
        i++
        strs[cnt++] = decodeCompanionString(41, decodeCompanionChars(s.substring(i, i + count)))
        i += count
        if (i >= len) break
        count = s[i].code
      }
      @Suppress("UNCHECKED_CAST")
      strs as Array<String>
    }

    /**
     * The 64 slots are filled from two segments in order. The first segment uses key 10 and starts
     * with a chunk of ';' (59) chars; the second continues at cnt with key 40 and a first chunk of
     * ')' (41) chars. Later chunk lengths are read from the char after each chunk.
     */
    private val strings2 : Array<String> = run {
      val chartab2 = arrayOfNulls<String>(64)
      var cnt = 0

      // first segment, decoded with key 10
      val s2 = "\u001c\u0018`\$vHc \u0002..\$L3=\u0010j*vF}p\u001co,\u0019z3?\u001fb6z\u0009}?\u0005f&8N3\$\u001e.+9\u0009|>Qz'?Z3\u001f\" \u0004p\u0018`o\u0010\u001c\u0018`\$\u0002L~ \u001do;3\u0007r \u0001\u0018\u0002\u0014};7[g9\u001fio\"Avp5a,=\u0009u?\u0003.\u0007;\u0018b#7E\u007f\u0007\u007f\u0013g!yDe\u0012\u001c\u0018`\$vHc \u0002.)9Ew5\u00034o\u0004\u0014\u001em\$\u000e4\u0014x;9F\u007f#_b&8B=\u0008%\u001f{<3M3i\u000a\u001c\u0018`\$vHc K.\u0007\u007f\u0013g!yJc\u000a\u007f\u0013g!yJ{=\u001ej\u0014\u007f2a!\"L}\$\u0002!\u00068O|~\u0001b&%]\u0013\u0011\u0001~o4\\}4\u001dk<vO|%\u001fjuv\u001e\u001e\u001ezo3Qr3\u0005b6vF}5Qo?&\u0009q%\u001fj#3\u0009z>Q\u0009%\u001f{<3M3aG\u0009%\u001f{<3M3aF\u0012\u0013\u001e`;3Gg#^\\*%Ff\"\u0012k<\u0004~\u0010~?\u0005p\u0017a=v\u0009\u0011\u0001~o:@};\u0002\u0009%\u001f{<3M3bC\u000e\u0013\u0010`!9]3\"\u0014c  L3\u0002jQ\u0004p\u0005ao\u0008\u001c\u0018`\$xHc \u0007p\u0017o&:Lw\u0019\u0013\u0010`!9]3\"\u0014};7[gp\u0005f*vm|3\u001a4o\u0009%\u001f{<3M3bH\u0004p\u0005ao\u000e\u000b/Ob\u000cH>*A#vx\u0004N\u0009%\u001f{<3M3cC\u000e\u0013\u0010`!9]33\u0003k.\"L3\u0009%\u001f{<3M3cE\u0018\u001e\u001e.#?Gxp\u0010~?v]v=\u0001b.\"L31\u0005.\u0003%Zy\u001f\u001e\u001ezo7G31\u0001~o&Hp;\u0010i*z\u0009}?Qb&8B31\u0001~\u001c\u0013\u001e`;3Gg#^\\*%Ff\"\u0012k<y@p?\u001f &5G`\u000e\u0013\u0010`!9]3\"\u0014c  L3\u0016\u0002\u0014c  @}7Qz'3\u0009\u007f9\u001feo7Ycp"
      val len2 = s2.length
      var count2 = ';'.code
      var i2 = -1
      while (true) {
        i2++
        chartab2[cnt++] = decodeString(10, decodeChars(s2.substring(i2, i2 + count2)))
        i2 += count2
        if (i2 >= len2) break
        count2 = s2[i2].code
      }

      // second segment, decoded with key 40
      val s3 = "\u0001#M\u001f\u0011+I\u000a+T\u0015\u000csI\u000a+T\u0015\u000csI\u000a+T\u0015\u000csI\u000a+T\u0015\u000csI\u000a+T\u0015\u000cs\u0002^s\u000c3#\\M\u0016~_\u0016?IWT\u000bR\$E\u0019\u001c+X\u0011<BM\u0002_\u0001\u0009 6_\u0002\u0001yR\u0017 \u0010]&_\u001f[iX\u001c|G\u0004\u0018gP\u001e?\u001c12B\u0003\u001b\u007f\u0011\u001f<Z\u0008T\u007fY\u0017s@\u0004\u001a`\u0011\u0013#\\M\u0000d\u0011\u0014>:B\u0006TjA\u0002sA\u0002\u0002nUR5^\u0002\u0019+\u000c>:B\u0006TjA\u0002sX\u0002T\u0009\u0007=Y\u001e\u0011o\u0011Gb\u0004\\2\\\u001d\u0009\u001b0C\u0003ZbR\u001c \u0009\u0007=Y\u001e\u0011o\u0011Gg\u0009\u0007=Y\u001e\u0011o\u0011Gf\u001512B\u0003\u001b\u007f\u0011\u0011<\\\u0014T\u007fY\u0017sE\u000e\u001be\u0011\u000b<<\u000c\u0004\u0017d_R2XM\u0004\u0011;\u0001]\u0009\u0007=Y\u001e\u0011o\u0011Gj\u0009\u0007=Y\u001e\u0011o\u0011Dc\u001c12B\u0003\u001b\u007f\u0011\u001f2G\u0008T\u007fY\u0017s@\u0004\u001a`\u0011\u0013#\\M\u001bm\u0011\u0009\u0007=Y\u001e\u0011o\u0011Da\u0007R5M\u0004\u0018nU"
      val len3 = s3.length
      var count3 = ')'.code
      var i3 = -1
      while (true) {
        i3++
        chartab2[cnt++] = decodeString(40, decodeChars(s3.substring(i3, i3 + count3)))
        i3 += count3
        if (i3 >= len3) break
        count3 = s3[i3].code
      }

      @Suppress("UNCHECKED_CAST")
      chartab2 as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-char chunk gets an extra XOR with 0x19 before decodeString; longer chunks pass
      // through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles through seven values by position, and each char is XORed with key xor
        // mask. For example, key 10 at position 0 gives 10 xor 90 = 80.
        val mask = when (i % 7) {
          0 -> 90
          1 -> 123
          2 -> 4
          3 -> 69
          4 -> 92
          5 -> 35
          else -> 25
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    private fun decodeCompanionChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-char chunk gets an extra XOR with 0x26 here, paired with decodeCompanionString.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
      }
      return chars
    }

    private fun decodeCompanionString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // This uses its own seven-value mask cycle. With key 41 at position 0, each char is XORed
        // with 41 xor 23 = 62.
        val mask = when (i % 7) {
          0 -> 23
          1 -> 40
          2 -> 86
          3 -> 25
          4 -> 70
          5 -> 59
          else -> 38
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
