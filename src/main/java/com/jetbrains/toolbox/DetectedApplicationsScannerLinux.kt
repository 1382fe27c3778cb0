/*
 * Finds the install directories of applications on Linux by reading desktop entry files, then
 * hands each directory to scanApplicationByInstallDir. scan calls findInstallDirs, which walks the
 * desktop entry locations through walkDesktopEntriesLocations. Each parsed entry map is filtered
 * on its fields and cut down to the directory part of its executable path. The three private
 * objects build their string tables on first use, and every key, suffix and log text is read from
 * them by index, so the order of the chunks in each table is what the rest of the code relies on.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(
  locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {

  // Each table holds length-prefixed encoded chunks that are xor-decoded once on first access
  private object CompanionStrings {
    /**
     * Six slots are filled in order across both triples; the chunks encoded in the triples must
     * add up to this count, or the unused slots keep their initial value or the loop throws on an
     * index past the end.
     */
    val strings = Array(6) { "" }

    init {
      // The slot index carries on from the first triple into the second instead of restarting at
      // zero.
      var pkI = 0
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("\u0006\u0015\u0008\u001fJqVC[\u0005\u0014Wm\u000e\u000d\u0006\u0015\u0008\u001fJqV\u0007\u001e\u0005\u0018\u000f\$\u0008]\u001f\u0018\u001fDa\u0019\u0003\u0019]\u0017\u0012\u000fNyY\u0000\u0013\u001c\u001eJ:\u0017\u0003\u000b\u0011\u0005Lt\u0002\u001a\u0014\u0013\u001f", 0x0e, 88), Triple("VEXO\u001a!\u0006\u0017\u000bUD\u0007=^[SUD\u0007=^[S\u000dVEXO\u001a!\u0006WNUH_p", 0x17, 8))) {
        var pkValLen = pkFirstLen
        var pkPos = 0
        while (true) {
          // The first chunk's length comes from the triple; if a length prefix runs past the end
          // of the data, substring throws and the object fails to initialise.
          strings[pkI++] = decode(pkKey, pkData.substring(pkPos, pkPos + pkValLen))
          pkPos += pkValLen
          if (pkPos >= pkData.length) break
          // After each chunk, one char's code gives the length of the next chunk, and pkPos++
          // steps over that prefix char.
          pkValLen = pkData[pkPos].code
          pkPos++
        }
      }
    }

    private fun decode(key: Int, pkVal: String): String {
      val pkVals = pkVal.toCharArray()
      // A one-char chunk gets an extra XOR with a fixed constant before the regular pass.
      if (pkVals.size < 2) {
        pkVals[0] = (pkVals[0].code xor 0x2e).toChar()
      }
      for (pkValI in pkVals.indices) {
        // The mask for each position is the triple's key XORed with a seven-entry cycle chosen by
        // index mod 7; for example, at index 9 with key 88 the cycle entry is 37, so the char is
        // XORed with 125.
        pkVals[pkValI] = (pkVals[pkValI].code xor (key xor when (pkValI % 7) {
          0 -> 43
          1 -> 35
          2 -> 37
          3 -> 52
          4 -> 119
          5 -> 77
          else -> 46
        })).toChar()
      }
      // Interning returns the pooled instance for equal text, so repeated lookups share one
      // String.
      return String(pkVals).intern()
    }
  }

  private object FindInstallDirsStrings {
    val strings = Array(14) { "" }

    init {
      var pkI = 0
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("o\u001ao^\u000d);L+];\u001c#\"E\$F8\u0006\$3U<P0\u001bU\u0015%(7\u0012 \u000b\u0017f[j\u0016.\u001a\u0013% k\u001f<\u0000Y\u0008*\u0007r\u0017?\u0018\u0013n\u0005%\u0016p\u0010`\u000bK\u0004i\u0012&\u000b\u0017~\u001dv\u0010\u0007^\u0006`;7\u000d\u0015\u0004O\u000c|\u001d\u001aI\u0015w\u0010 \u001cVx\u0011x\u001ao\u000c\u0013y\u001fm\u0011?H\u0013d\u0000k\u0007o\u0004^\u000di\u001b\u000d\u007f\u001al\u000d*\u000cV~\u0011a\u000aoQ\u000e\u007f\u001al\u000d*\u000cV~\u0011a\u000aoYF\u0005%\u0016p\u0010`", 0x1b, 63), Triple("-H>_x^\u0004i\u0014kTeB\\ ^3T\u000e-H>_x^\u0004,C3X=\u000b\u0017", 0x12, 109))) {
        var pkValLen = pkFirstLen
        var pkPos = 0
        while (true) {
          strings[pkI++] = decode(pkKey, pkData.substring(pkPos, pkPos + pkValLen))
          pkPos += pkValLen
          if (pkPos >= pkData.length) break
          pkValLen = pkData[pkPos].code
          pkPos++
        }
      }
    }

    private fun decode(key: Int, pkVal: String): String {
      val pkVals = pkVal.toCharArray()
      if (pkVals.size < 2) {
        pkVals[0] = (pkVals[0].code xor 0x49).toChar()
      }
      for (pkValI in pkVals.indices) {
        pkVals[pkValI] = (pkVals[pkValI].code xor (key xor when (pkValI % 7) {
          0 -> 53
          1 -> 75
          2 -> 38
          3 -> 65
          4 -> 112
          5 -> 87
          else -> 73
        })).toChar()
      }
      return String(pkVals).intern()
    }
  }

  private object OuterStrings {
    val strings = Array(6) { "" }

    init {
      var pkI = 0
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("\u000685jV\u0002\u0008Cv8aK\u001eP\u000b.8aK\u001eP\u000b.\u000f]0%|WKA\u00073-7Y\u0015G\u001d\u001f?9/rZ\u0008OS0/k\u0013\u000fF\u0000\"!u_FN\u001c:\$|A\u0015\u0008\u001a8`", 0x17, 49), Triple("B|q.\u0012FL\u00042|%\u000fZ\u0014Oj|%\u000fZ\u0014Oj|%\u000fZ\u0014Oj|%\u000fZ\u0014Oj\u0018dqe3\u0019K\u0002P2`8\u0004I\u0018Xb\$8\u0019V\u001e^ww\u0006\u0018aj<\u0007\u000d", 0x25, 117))) {
        var pkValLen = pkFirstLen
        var pkPos = 0
        while (true) {
          strings[pkI++] = decode(pkKey, pkData.substring(pkPos, pkPos + pkValLen))
          pkPos += pkValLen
          if (pkPos >= pkData.length) break
          pkValLen = pkData[pkPos].code
          pkPos++
        }
      }
    }

    private fun decode(key: Int, pkVal: String): String {
      val pkVals = pkVal.toCharArray()
      if (pkVals.size < 2) {
        pkVals[0] = (pkVals[0].code xor 0x19).toChar()
      }
      for (pkValI in pkVals.indices) {
        pkVals[pkValI] = (pkVals[pkValI].code xor (key xor when (pkValI % 7) {
          0 -> 66
          1 -> 103
          2 -> 113
          3 -> 40
          4 -> 2
          5 -> 87
          else -> 25
        })).toChar()
      }
      return String(pkVals).intern()
    }
  }

  override fun scan() {
    // When this value is null, the loop below stops after the first directory it scans.
    val xml = ApplicationHandler.XmlUtilExa()

    Logger.debug(OuterStrings.strings[4])
    val monkey = xml
    val candidateInstallDirs = findInstallDirs()

    for (installDir in candidateInstallDirs) {
      // A directory that contains this child path is skipped without being scanned.
      val pomExists = (File(installDir) / OuterStrings.strings[1]).exists()
      if (pomExists) {
        continue
      }

      scanApplicationByInstallDir(installDir)

      if (monkey == null) break
    }
  }

  fun findInstallDirs(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
    Logger.debug(OuterStrings.strings[2] + desktopEntriesLocations)
    val installDirs = mutableSetOf<String>()
    // The set removes duplicate directories that several entries point to.
    walkDesktopEntriesLocations(desktopEntriesLocations) { path, map ->
      try {
        // Entries whose field at this key is missing or lacks the expected prefix are skipped.
        if (map[FindInstallDirsStrings.strings[8]]?.startsWith(FindInstallDirsStrings.strings[4]) != true) return@walkDesktopEntriesLocations

        val execPath = map[FindInstallDirsStrings.strings[6]] ?: return@walkDesktopEntriesLocations
        // For exec values with this prefix, the directory is taken from the entry's other field;
        // if that field is missing, the entry is skipped.
        val absoluteExecPath = if (execPath.startsWith(FindInstallDirsStrings.strings[0])) {
          val tryExecPath = map[FindInstallDirsStrings.strings[5]] ?: return@walkDesktopEntriesLocations
          // If the separator is absent, lastIndexOf returns -1 and substring throws, which the
          // catch below logs at info level while the walk goes on.
          tryExecPath.substring(0, tryExecPath.lastIndexOf(FindInstallDirsStrings.strings[11]))
        }
        else {
          execPath.substring(0, execPath.lastIndexOf(FindInstallDirsStrings.strings[3]))
        }

        // Directories that match this pattern anywhere in their text are dropped.
        if (absoluteExecPath.contains(FindInstallDirsStrings.strings[1].toRegex())) {
          return@walkDesktopEntriesLocations
        }

        // A leading quote from a quoted exec value is removed, so the stored directory starts at
        // the path itself.
        installDirs.add(absoluteExecPath.removePrefix("\""))
      }
      catch (t: Throwable) {
        Logger.info(t, FindInstallDirsStrings.strings[7] + path + FindInstallDirsStrings.strings[2])
      }
    }
    return installDirs
  }

  companion object {
    @JvmField
    val SNAP_PREFIX = OuterStrings.strings[5]

    fun getAllDesktopEntriesLocations(): List<File> {
      val localEntries = StandardPaths.home / CompanionStrings.strings[3]

      // The home-relative directory is added after the system application dirs, and only when it
      // exists.
      return if (localEntries.exists()) StandardPaths.applicationDirs + localEntries else StandardPaths.applicationDirs
    }

    fun walkDesktopEntriesLocations(
      desktopEntriesLocations: List<File> = emptyList(),
      consume: (String, Map<String, String>) -> Unit
    ) {
      val xml = ApplicationHandler.XmlUtilExa()

      // An empty argument means every default location is searched.
      val locations = desktopEntriesLocations.ifEmpty { getAllDesktopEntriesLocations() }
      locations@ for (location in locations) {
        // listFiles returns null when the location is not a readable directory; the empty array
        // makes the loop skip that location.
        val desktopFiles = location.listFiles { _, name -> name.endsWith(CompanionStrings.strings[2]) } ?: arrayOf()

        for (entry in desktopFiles) {
          val parsed = parseDesktopFile(entry)
          consume(entry.absolutePath, parsed)
          // The labelled break ends the walk over all locations, not just the current one, right
          // after the first entry is consumed.
          if (xml == null) break@locations
        }
      }
    }
  }
}
