/*
 * Finds installed applications on Windows from three sources and registers what it finds. The
 * first pass walks registry subkeys in the current-user and then the local-machine hive and passes
 * each usable install directory to scanApplicationByInstallDir. The second and third passes build
 * Visual Studio feed items, first from version keys in the local-machine hive and then from
 * VisualStudio2017.enumerateInstances, adding one base item per install and one per matching
 * user-settings hive or directory. All registry paths, value names and log text come from a string
 * table that the companion object builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerWindows(locals : LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  override fun scan() {
    val handler = ApplicationHandler.XmlUtilExa()
    val hklm = Win32Integration.RegistryHive.RegistryHive_HKLM
    val hkcu = Win32Integration.RegistryHive.RegistryHive_HKCU
    // Order matters: HKCU is scanned before HKLM, and the WOW6432 view (true) before the native
    // view, so each hive is read in both registry views.
    val hivesToCheck = listOf(hkcu, hklm)
    val archVariants = listOf(true, false)

    hives@ for(hive in hivesToCheck) {
      for(isWow6432 in archVariants) {
        for(appNameKey in Win32Integration.listRegKeys(hive, strings[35], isWow6432)) {
          if (!canBeIntelliJApplicationName(appNameKey))
            continue

          // The install location comes from value strings[6] under strings[37] plus the subkey. If
          // that is empty, the executable path in value strings[8] is used instead, and the
          // install location is its grandparent folder: an executable at C:\A\bin\x.exe gives
          // C:\A.
          var installLocation = Win32Integration.readRegValue(hive, strings[37] + appNameKey, strings[6], isWow6432)
          if(installLocation.isEmpty()) {
            val executablePath = Win32Integration.readRegValue(hive, strings[10] + appNameKey, strings[8], isWow6432)
            if(executablePath.isNotEmpty()) {
              val executableFile = File(executablePath)
              if( executableFile.exists())
                installLocation = executableFile.parentFile!!.parent!!
            }
          }

          val registryName = Win32Integration.readRegValue(hive, strings[10] + appNameKey, strings[0], isWow6432)
          val registryVersion = Win32Integration.readRegValue(hive, strings[10] + appNameKey, strings[30], isWow6432)

          // All four must hold: a non-empty location that exists on disk, plus a non-empty name
          // and version. Otherwise the subkey is skipped without logging.
          if ( installLocation.isNotEmpty() && File(installLocation).exists() && registryName.isNotEmpty() && registryVersion.isNotEmpty()) {
            Logger.info("${strings[19]}$installLocation $registryName${strings[26]}$registryVersion)")
            // The second argument is one more value, strings[23], read from the same subkey.
            scanApplicationByInstallDir(installLocation, Win32Integration.readRegValue(hive, strings[10] + appNameKey, strings[23], isWow6432))
            if (handler == null) break@hives
          }
        }
      }
    }

    val vsRoot = strings[22]
    val vsExe = strings[18]
    // Only HKLM is listed here, in both views. Each subkey name under strings[22] is treated as a
    // version key.
    arch@ for (isWow6432 in archVariants) {
      for (versionKey in Win32Integration.listRegKeys(hklm, vsRoot, isWow6432)) {
        val installDir = Win32Integration.readRegValue(hklm, "$vsRoot\\$versionKey", strings[28], isWow6432)
        if (installDir.isEmpty() || !File(installDir).exists()) continue

        val vsExecutable = File(installDir, vsExe)
        if (!vsExecutable.exists()) {
          Logger.info("${strings[5]}$installDir${strings[2]}$vsExecutable${strings[27]}")
          if(handler != null) continue
        }

        Logger.info("${strings[7]}$versionKey${strings[33]}$installDir")
        // The version key is looked up in the marketing-version map. When it has no entry, the raw
        // key is used in the title.
        val vsVersion = ourVsMarketingVersionsMap[versionKey] ?: versionKey
        val vsTitle = strings[15] + vsVersion
        // The base item for this install has an empty suffix and no instance id.
        addFeedItem(VisualStudio.makeVisualStudioFeedItem(vsExecutable, versionKey, "", null, vsTitle))

        // HKCU subkeys under the same root and view are listed again for each version key. Each
        // one that gets this far adds a further item for the same executable.
        val hkcuVsUserList = Win32Integration.listRegKeys(hkcu, vsRoot, isWow6432)
        for (hkcuIdeHive in hkcuVsUserList) {
          if (!hkcuIdeHive.startsWith(versionKey))
            if (handler != null) continue

          if (hkcuIdeHive.startsWith(versionKey + "_Config")) {
            if (handler != null) continue
          }

          if (hkcuIdeHive == versionKey) {
            if (handler != null) continue // the same of HKLM
          }

          // the part of the key name after the version key
          val suffix = hkcuIdeHive.drop(versionKey.length)
          // The suffix is the subkey name with as many leading characters dropped as the version
          // key has. Version key "A1" and subkey "A1Foo" give "Foo".
          Logger.info(strings[32] + suffix)
          addFeedItem(VisualStudio.makeVisualStudioFeedItem(vsExecutable, versionKey, suffix, null, vsTitle))
          if (handler == null) break@arch
        }
      }
    }

    // The third pass covers installs reported by VisualStudio2017.enumerateInstances instead of by
    // registry keys.
    for (instance in VisualStudio2017.enumerateInstances()) {
      Logger.info("${strings[12]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[21]}${instance.installPath}")
      if(!File(instance.installPath).exists()) {
        Logger.warn("${strings[11]}${instance.installPath}${strings[24]}")
        if(handler != null) continue
      }

      val vsExecutable = File(instance.installPath, strings[1])
      if(!vsExecutable.exists()) {
        Logger.warn("${strings[9]}${vsExecutable.path}${strings[31]}${instance.installPath}${strings[4]}")
        if(handler != null) continue
      }

      addFeedItem(VisualStudio.makeVisualStudioFeedItem(vsExecutable, instance.version, "", instance.instanceId, instance.displayName))

      // The settings folder is the local app data folder joined with strings[29] and strings[36].
      // It is rebuilt for each instance.
      val vs15baseDir = File(StandardPaths.localAppData).div(strings[29]).div(strings[36])
      Logger.info(vs15baseDir.path)
      val versionParts = instance.version.split('.')
      // A version with fewer than two dot-separated parts skips only the user-settings scan. Its
      // base item has already been added.
      if (versionParts.size < 2)
        continue

      // The prefix is the first two version parts plus the instance id: version "15.9.1" with id
      // "abc" gives "15.9_abc".
      val vs1XIdePrefix = "${versionParts[0]}.${versionParts[1]}_${instance.instanceId}"

      // Only directories whose names match the prefix followed by the pattern in strings[13] are
      // kept. listFiles returns null when the folder is missing or unreadable, which becomes an
      // empty list. Sorting gives a fixed order for the items.
      val userSettingsDirNames = vs15baseDir.listFiles { t -> t.name.matches((vs1XIdePrefix + strings[13]).toRegex()) && t.isDirectory }?.map { t -> t.name }?.sorted()

      for (vs1XuserSettingsDirectoryName in userSettingsDirNames ?: emptyList<String>()) {
        if (vs1XuserSettingsDirectoryName == vs1XIdePrefix || !vs1XuserSettingsDirectoryName.startsWith(vs1XIdePrefix)) {
          if (handler != null) continue
        }

        // The suffix is the directory name after the prefix, and it goes into this extra item.
        val vs1XucSuffix = vs1XuserSettingsDirectoryName.drop(vs1XIdePrefix.length)
        val vs1XUsrDir = vs15baseDir.div(vs1XuserSettingsDirectoryName)
        Logger.info(strings[3] + vs1XUsrDir.path)

        addFeedItem(VisualStudio.makeVisualStudioFeedItem(vsExecutable, instance.version, vs1XucSuffix, instance.instanceId, instance.displayName))
        if (handler == null) return
      }
    }
  }

  /**
   * The strings table is filled while the companion object initialises, before scan can use it.
   */
  private companion object {
    // string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * There are 38 slots. The first blob fills slots from index 0 using key 37. The second carries
     * on from the returned index using key 98. Both blobs together must fill every slot, because
     * the unchecked cast would otherwise pass nulls out as String.
     */
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(38)
      val next = readChunks("S1sAt|8Y9mT\u0016T7m\\wsvK\u0011DtDy\$a=nG6x9r\u000870aB8s.7\$A1sDyqaD,uUqrab+eC8n\$c,i_\u007fnaq7lU}o{7\u0001Z\u0015A1sDyqaD,uUqraq7lU}oa\u000f^6sEyq-[7cPlt.y\u000eA1sDyqaD,uUqra\u000bS1sAt|8^;o_\u0003Y7 4D\u0017FeO\\\u0013R\u0004MX{o.d7fEDJ(y<oFkA\u0002b*rTvi\u0017r*sXws\u001dB6i_ki {4\\'A1sDyqaD,uUqra~6sEys\"rxf^ty\$exmXkn(y?:\u0011\u0017A1sDyqaD,uUqra~6sEys\"rx\u000eH\u00030\u001c!|lq\u0005{\u0009e3k", 11, 37, table, 0)
      readChunks("%q2\u0005:>&a+g\u000e'\u000e\u0006v4\u0003>6&\u0003k2\u001265&\u000e%q2\u0005:>&\$z?\u0002\u007fk0\u000e%q2\u0005:>&\$z?\u0002\u007fk1\u000a4z1\u00131,(5g\"\u0018\u0019q4\u0002>6j5{g\u000205jpy(\u00031>&9qg\u000e%q2\u0005:>&\$z?\u0002\u007fh6\u0004pv)V\u001f\u0003P\u0001\"\u0008\u001bT\u0015C\u000a\u001f<(i#p!\u0002\u0003\u000co#j&\u001a\u000c.s4v(\u000f\u0005q.\u0018,.g<s\u0014\u0002-3h7\u0008pl,\u001f/*c4\u000e%q2\u0005:>&\$z?\u0002\u007fh3\u0002p7\u0009|?4\u001d6*v5{\u000a\u0019q4\u0002>6j\u0014v5\u0009\u001dv\$\u00040)i6k\u000e\u0014v4\u00063;\u007f\u0006z5\u000565h\u000ep7.\u0018,.g>|\"V64&\u0013\u0006v4\u0003>6&\u0003k2\u001265&8v1\u0013\u007f\u0004pv)V\u000e%q2\u0005:>&\$z?\u0002\u007fi23\u0003P\u0001\"\u0008\u001bT\u0015C\u000a\u001f<(i#p!\u0002\u0003\u000do>{(\u0001,\u0006E%m5\u00131.P5m4\u001f04Z\u0005q.\u0018,.g<s\u000c\u0006v4\u0003>6U\$j#\u001f04\u0003P\u0001\"\u0008\u001bT\u0015C\u000a\u001f<(i#p!\u0002\u0003\u000do>{(\u0001,\u0006E%m5\u00131.P5m4\u001f04Z\u0005q.\u0018,.g<s\u001b", 12, 98, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // each chunk after the first is preceded by a char holding its length
    private fun readChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        table[index++] = decode(key, unmask(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return index
        // The char after a chunk gives the next chunk's length. It is skipped before the next
        // substring is taken.
        length = blob[position].code
        position++
      }
    }

    /**
     * Only single-character chunks get the extra xor with 0x64. Longer chunks are returned
     * unchanged.
     */
    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with key xor mask, where the mask cycles through seven values by
     * position. For key 37 at index 0, the effective value is 37 xor 50 = 23, and index 7 reuses
     * the same mask. The array is changed in place, and interning makes equal results share one
     * String.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 50
          1 -> 125
          2 -> 37
          3 -> 20
          4 -> 61
          5 -> 56
          else -> 100
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
