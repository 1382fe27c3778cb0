package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(
  locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {

  // Each table holds length-prefixed encoded chunks that are xor-decoded once on first access
  private object CompanionStrings {
    val strings = Array(6) { "" }

    init {
      var pkI = 0
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("", 0x0e, 88), Triple("", 0x17, 8))) {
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
        pkVals[0] = (pkVals[0].code xor 0x2e).toChar()
      }
      for (pkValI in pkVals.indices) {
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
      return String(pkVals).intern()
    }
  }

  private object FindInstallDirsStrings {
    val strings = Array(14) { "" }

    init {
      var pkI = 0
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("", 0x1b, 63), Triple("", 0x12, 109))) {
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
      for ((pkData, pkFirstLen, pkKey) in listOf(Triple("", 0x17, 49), Triple("", 0x25, 117))) {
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
    val xml = ApplicationHandler.XmlUtilExa()

    Logger.debug(OuterStrings.strings[4])
    val monkey = xml
    val candidateInstallDirs = findInstallDirs()

    for (installDir in candidateInstallDirs) {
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
    walkDesktopEntriesLocations(desktopEntriesLocations) { path, map ->
      try {
        if (map[FindInstallDirsStrings.strings[8]]?.startsWith(FindInstallDirsStrings.strings[4]) != true) return@walkDesktopEntriesLocations

        val execPath = map[FindInstallDirsStrings.strings[6]] ?: return@walkDesktopEntriesLocations
        val absoluteExecPath = if (execPath.startsWith(FindInstallDirsStrings.strings[0])) {
          val tryExecPath = map[FindInstallDirsStrings.strings[5]] ?: return@walkDesktopEntriesLocations
          tryExecPath.substring(0, tryExecPath.lastIndexOf(FindInstallDirsStrings.strings[11]))
        }
        else {
          execPath.substring(0, execPath.lastIndexOf(FindInstallDirsStrings.strings[3]))
        }

        if (absoluteExecPath.contains(FindInstallDirsStrings.strings[1].toRegex())) {
          return@walkDesktopEntriesLocations
        }

        installDirs.add(absoluteExecPath.removePrefix(""))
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

      return if (localEntries.exists()) StandardPaths.applicationDirs + localEntries else StandardPaths.applicationDirs
    }

    fun walkDesktopEntriesLocations(
      desktopEntriesLocations: List<File> = emptyList(),
      consume: (String, Map<String, String>) -> Unit
    ) {
      val xml = ApplicationHandler.XmlUtilExa()

      val locations = desktopEntriesLocations.ifEmpty { getAllDesktopEntriesLocations() }
      locations@ for (location in locations) {
        val monkeyEntries = location.listFiles { _, name -> name.endsWith(CompanionStrings.strings[2]) } ?: arrayOf()

        for (entry in monkeyEntries) {
          val parsed = parseDesktopFile(entry)
          consume(entry.absolutePath, parsed)
          if (xml == null) break@locations
        }
      }
    }
  }
}
