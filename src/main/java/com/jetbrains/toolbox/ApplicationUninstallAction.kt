package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class ApplicationUninstallAction (private val item: LocalFeedItem,private val progress: ActionProgress) {

    suspend fun start(): Unit  {
        val presentableFullName = item.feedItem.presentableFullName
        val applicationType = item.feedItem.applicationType
        if (applicationType == strings[30])     progress.update(ActionProgressTitle(i18n.tr(strings[6], presentableFullName),i18n.tr(strings[29])))
        if (!(applicationType == strings[30])) progress.update(ActionProgressTitle(i18n.tr(strings[16], presentableFullName),i18n.tr(strings[22])))


       val buildDirectory: File = item.channel.channelDirectory
       val pathOfApplication: File

       if (!buildDirectory.exists()) errorResult(strings[7] + item.feedItem.applicationType + strings[28])
       try {
           pathOfApplication = checkRunningApplications(buildDirectory, item.isDetected)
       } catch (e: Throwable) { errorResult(item.feedItem.presentableFullNameAndVersion + e.message) }

       if (item.isDetected) {
           if (OS.isWindows && item.uninstaller == null) {
               Logger.error(strings[17] + item.applicationDir)
           }
           val uninstallScript = item.uninstaller
           if (OS.isWindows && uninstallScript != null) {
                val message = strings[25]
                try {
                    Processes.executeProcessAndWait(File(uninstallScript), listOf())
                } catch (e: Throwable) {
                    Logger.error(e,message + e.message)
                }
               return
           }

           val appDir = item.installDir

           if (OS.isMac) {
                try {

                    Processes.executeProcessAndWait(File(strings[3]), listOf(strings[15], appDir))
                    return
                } catch (e: Throwable) {
                    Logger.warn(e, strings[2] + appDir + strings[12] + e.message)
                    // Quotes and backslashes in the path would break the quoted fallback command
                    if (!(appDir.contains('\\')) && !appDir.contains('\'') && !appDir.contains('\"')) {
                        val str = strings[20] + appDir + '\''
                        val str2 = strings[8] + str + strings[13]
                        try {
                            Processes.executeProcessAndWait(File(strings[4]), listOf(strings[19], str2))
                        } catch (e: Throwable) {
                            Logger.error(e, strings[27] + appDir + strings[11] + e.message)
                        }
                    } else {
                        Logger.error(strings[21] + appDir + strings[23])
                        return
                    }
                }
                return
           }

           if (OS.isLinux) {
                removeDirectoryRecursive(File(appDir))
                 return
           }

           errorResult(item.feedItem.presentableFullNameAndVersion + strings[26])
      }

      try {
          removeDirectoryRecursive(pathOfApplication)
      } catch (e: Throwable) {
          val parentFile = pathOfApplication.parentFile
          val parentFolderFileList = parentFile.list()
          val isEmpty = parentFolderFileList?.isEmpty()

          if (isEmpty != false) removeDirectoryRecursive(parentFile)
      }
  }

    companion object {
        private val stringMasks = intArrayOf(4, 82, 15, 85, 27, 102, 126)
        private val companionStringMasks = intArrayOf(104, 9, 45, 105, 115, 41, 77)

        // Both tables are stored as two runs of length-prefixed encrypted segments
        private val strings: Array<String> = (
            decodeSegments("", 4, 122, 0x7e, stringMasks) + decodeSegments("", 9, 41, 0x7e, stringMasks)
        ).toTypedArray()
        private val companionStrings: Array<String> = (
            decodeSegments("", 17, 74, 0x4d, companionStringMasks) + decodeSegments("", 38, 111, 0x4d, companionStringMasks)
        ).toTypedArray()

        private fun decodeSegments(data: String, firstLength: Int, key: Int, singleCharMask: Int, masks: IntArray): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var start = 0
            while (true) {
                result.add(decodeSegment(data.substring(start, start + length), key, singleCharMask, masks))
                start += length
                if (start >= data.length) return result
                length = data[start].code
                start++
            }
        }

        private fun decodeSegment(segment: String, key: Int, singleCharMask: Int, masks: IntArray): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        private fun listOfNonEmpty(vararg path: String) : List<String> = path.filter { it.isNotEmpty() }

        fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
            if (OS.isMac) {
                val isProcessRunning = Processes.scanForProcessesFromPath(listOfNonEmpty(dir.absolutePath, dir.canonicalPath,dir.path))

                if (isProcessRunning) {
                    Logger.info(companionStrings[1])
                    errorResult(companionStrings[8])
                }
            }

            if (OS.isLinux) {
                val isProcessRunning = Processes.scanProcPidCwd(listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))
               if (isProcessRunning) {
                     Logger.info(companionStrings[11])
                   errorResult(companionStrings[14])
               }
            }

            if (OS.isWindows) {
                val paths = Win32Integration.listPathsOfWindowsRunningProcesses()
                if (paths.any { it.contains(dir.canonicalPath) }) {
                     Logger.info(companionStrings[11])
                    errorResult(companionStrings[9])
                }

                if (!skipMoving) {
                    val trashDirectory = File(dir.canonicalPath + companionStrings[12]+ Instant.now().toEpochMilli())
                    try {
                        moveFile(dir, trashDirectory, false)
                        return trashDirectory
                    } catch (e: Throwable) {
                        Logger.info(companionStrings[5] + dir + companionStrings[10] + trashDirectory + companionStrings[3])
                         errorResult(companionStrings[9])
                    }
                }
            }

           return dir
        }
    }

}
