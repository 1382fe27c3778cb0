/*
 * Uninstalls a locally installed application for the current platform, posting a progress title
 * before any file work. start picks that title, calls errorResult when the channel directory is
 * missing, then calls checkRunningApplications, which refuses removal while a process is tied to
 * the directory and, on Windows, may first move the directory to a timestamped sibling whose path
 * it returns. Detected installs are removed per platform: an uninstaller program on Windows, an
 * external command with a shell fallback on macOS, or recursive deletion on Linux. Other installs
 * have the returned path deleted, and its parent is removed when left empty. All log and progress
 * texts come from two tables decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Holds the item to remove and the progress sink that receives the title.
 */
class ApplicationUninstallAction (private val item: LocalFeedItem,private val progress: ActionProgress) {

    suspend fun start(): Unit  {
        val presentableFullName = item.feedItem.presentableFullName
        val applicationType = item.feedItem.applicationType
        // The two conditions are complementary, so exactly one title is posted, chosen by whether
        // the application type equals table entry 30.
        if (applicationType == strings[30])     progress.update(ActionProgressTitle(i18n.tr(strings[6], presentableFullName),i18n.tr(strings[29])))
        if (!(applicationType == strings[30])) progress.update(ActionProgressTitle(i18n.tr(strings[16], presentableFullName),i18n.tr(strings[22])))


       val buildDirectory: File = item.channel.channelDirectory
       val pathOfApplication: File

       // errorResult never returns normally, since pathOfApplication must be definitely assigned
       // after the try, so a missing directory ends the action here.
       if (!buildDirectory.exists()) errorResult(strings[7] + item.feedItem.applicationType + strings[28])
       // isDetected is passed as skipMoving, so detected installs are never moved. Any Throwable
       // from the check, including one raised by errorResult inside it, is reported again through
       // errorResult with the name and version prefixed to its message.
       try {
           pathOfApplication = checkRunningApplications(buildDirectory, item.isDetected)
       } catch (e: Throwable) { errorResult(item.feedItem.presentableFullNameAndVersion + e.message) }

       if (item.isDetected) {
           // A missing uninstaller is only logged. Control then falls through the macOS and Linux
           // branches to the errorResult at the end of this block.
           if (OS.isWindows && item.uninstaller == null) {
               Logger.error(strings[17] + item.applicationDir)
           }
           val uninstallScript = item.uninstaller
           if (OS.isWindows && uninstallScript != null) {
                val message = strings[25]
                try {
                    // The uninstaller runs with no arguments. A failure is logged rather than
                    // rethrown, and the action returns either way.
                    Processes.executeProcessAndWait(File(uninstallScript), listOf())
                } catch (e: Throwable) {
                    Logger.error(e,message + e.message)
                }
               return
           }

           val appDir = item.installDir

           if (OS.isMac) {
                try {

                    // The first attempt runs the program from entry 3 with entry 15 and the
                    // install directory. Success returns at once, and any Throwable goes to the
                    // fallback.
                    Processes.executeProcessAndWait(File(strings[3]), listOf(strings[15], appDir))
                    return
                } catch (e: Throwable) {
                    Logger.warn(e, strings[2] + appDir + strings[12] + e.message)
                    // Quotes and backslashes in the path would break the quoted fallback command
                    if (!(appDir.contains('\\')) && !appDir.contains('\'') && !appDir.contains('\"')) {
                        // The path is wrapped in single quotes and embedded in one command string,
                        // which is passed as a single argument after entry 19 to the program from
                        // entry 4.
                        val quotedPath = strings[20] + appDir + '\''
                        val fallbackCommand = strings[8] + quotedPath + strings[13]
                        try {
                            Processes.executeProcessAndWait(File(strings[4]), listOf(strings[19], fallbackCommand))
                        } catch (e: Throwable) {
                            Logger.error(e, strings[27] + appDir + strings[11] + e.message)
                        }
                    } else {
                        // Paths containing a quote or backslash are never tried with the fallback,
                        // and the failure is only logged.
                        Logger.error(strings[21] + appDir + strings[23])
                        return
                    }
                }
                // After the fallback, successful or not, the macOS branch ends without touching
                // pathOfApplication.
                return
           }

           if (OS.isLinux) {
                // Linux deletes installDir, not the path returned by the running-process check.
                removeDirectoryRecursive(File(appDir))
                 return
           }

           // Reached only for a detected item on a platform other than these three, or on Windows
           // without an uninstaller.
           errorResult(item.feedItem.presentableFullNameAndVersion + strings[26])
      }

      // Only non-detected items get here. The finally block runs even if deletion throws, and it
      // removes the parent when list() returns an empty array or null, because null != false is
      // true.
      try {
          removeDirectoryRecursive(pathOfApplication)
      } finally {
          val parentFile = pathOfApplication.parentFile
          if (parentFile.list()?.isEmpty() != false) removeDirectoryRecursive(parentFile)
      }
  }

    companion object {
        /**
         * Each table has seven masks, and decodeSegment cycles through them by index % 7.
         */
        private val stringMasks = intArrayOf(4, 82, 15, 85, 27, 102, 126)
        private val companionStringMasks = intArrayOf(104, 9, 45, 105, 115, 41, 77)

        // Both tables are stored as two runs of length-prefixed encrypted segments
        private val strings: Array<String> = (
            decodeSegments(":G\u001bJ\u0012+F\u001cA\u0012he\u0012DUI\u0008rm\u000d@\u0010K\u00118I\u001cC\u0004x\$\u000aGU]\u0004qk\u0008MU\u0007QJ\u001cANni\u0012Q]\u0006]N~m\u0010\u0007\u001a\\\u0000og\u000cA\u0005[\u001a+F\u001cA\u0012he\u0012D\u001cA\u0006<`\u001b\\\u0010L\u0015y`^\\\u001a@\u000d\u0010+F\u001cA\u0012he\u0012D\u001cA\u0006<\u007fNU\u000a8G\u0019K\u0004n\$\u0011NU\u0018\u001aGU\\\u0009yh\u0012\u0008\u0006L\u0013ut\u000a\u0008W]\u000c<)\u000cNU\u0010,M\u0018@\u0017uj\u0019\u0008\u0016G\u0000rj\u001bD\u000f=@\u0014A\u000fyh^Z\u0010B\u000eja\u001a\u0013^I\u0006\u000f\u0000xi\u0017F\u001c\\\u0015ne\u000aG\u0007\u0015A\u0002D\u0008\u001f\\\u0008\u0002F\u0015t\$\u001fL\u0018F\u000fuw\u000aZ\u0014[\u000en\$\u000eZ\u001cY\u0008pa\u0019M\u0006\u0011+F\u001cA\u0012he\u0012DU\\\u000aut\u000eM\u0011\u0003SZ\u0013\u0010+F\u001cA\u0012he\u0012D\u001cA\u0006<\u007fNU\u00130GUZ\u000fuj\u000d\\\u0014C\u000dyv^N\u001a]A\u0013+F\u001cA\u0012he\u0012D\u0010]Aop\u001fZ\u0001J\u0005\u0002SM\u0001'\u000e=I\u001bA\u000eh\$\u000cM\u0018@\u0017y\$\u000e,M\u0018@\u0017uj\u0019\u0008\u0013F\u000dyw\u0017D\u0008\u001c[\u0012<t\u001f\\\u001d\u000f\u0009sh\u001a[U^\u0014sp\u001b[", 4, 122, 0x7e, stringMasks) + decodeSegments("x\u0015O\u0012A;6A\u0017\u0014x\u0015O\u0012A;6A\u0017C\u000e\u0012)6D\u0017C\u0018\u0008o%\u000d\u0018G\u0012\\ #\u000d\u0019C\\G!>C\u0008R\u001d^#2I[I\u0012\u0012;?D\u0008\u0006\u000fK<#H\u0016\u0011k\u001aO\u0010W+wY\u0014\u0006\u000eW\"8[\u001e\u0006\u000f\u000d\u001fI\u0019Ao9B\u000f\u0006\u0019J&\$Y\u0016\u007f\u001eK\u0013D&9J[R\u0014Wo2U\u000fC\u0012A&8C\u000f_\u0012B\u0019@b2U\u000fC\u0012A&8C", 9, 41, 0x7e, stringMasks)
        ).toTypedArray()
        private val companionStrings: Array<String> = (
            decodeSegments("a+\u0002@R\u000aiEc\u0017QV\u0000bQ0\u0002%cc\u0017QV\u0000bQ0GQL\u000dt\u0002%\u0015LTCsJ&GWV\u000ck\u00050GEV\u000fcG1\u0010l,GSK\u000cdG0\u0014\u0003_\u000crL'\u000e\u000ec\u000eW\u0019\u000at\u0002*\u0009\u0003L\u0010b\u000co,\u0011JW\u0004'C0\u000eG\\\u000ca\"\u0009MV\u0017'O,\u0011F\u0019\u000bo,\u0011F]CfQ*\u0003F\u0012r1\u0008@\\\u0010t\u0002 \u000fFZ\u0008'F,\u0009F%\u0018c\u0013K\\CsM,\u000b\u0003P\u0010'P6\u0009MP\u000d`\u0019c\u0004OV\u0010b\u0002*\u0013\u0003_\u000auQ7%\u0018c\u0013K\\CsM,\u000b\u0003P\u0010'P6\u0009MP\u000d`\u0019c\u0004OV\u0010b\u0002*\u0013\u0003_\u000auQ7\u0004\u00027\u0008\u0003\$cc\u0017QV\u0000bQ0GTV\u0011lQc\u000eM\u0019\u0017oGc\u0013LV\u000f Qc\u0001LU\u0007bP\u000a\u000c1\u0002NV\u0015nL\$J", 17, 74, 0x4d, companionStringMasks) + decodeSegments("A\u0009.by4\u0002n\u0015bks0GcF#uu\"G'\u0004'`s4G'\u000f6&u5\u0002`\u0009,%=F6nyfVh\u0009.&u5\u0002u\u0013,hu(E<F!js5G'\u000f6&z/Pt\u0012", 38, 111, 0x4d, companionStringMasks)
        ).toTypedArray()

        /**
         * The first segment's length is given, and each later segment is preceded by one char
         * whose code is its length. Example: with firstLength 4, chars 0..3 form the first
         * segment, char 4 holds a length n, and chars 5..4+n form the next. Decoding stops once
         * start reaches the end, and a length that runs past the end makes substring throw.
         */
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

        /**
         * Each char is XORed with key xor masks[index % 7]. A one-char segment is first XORed with
         * singleCharMask as well, and an empty segment would throw at chars[0].
         */
        private fun decodeSegment(segment: String, key: Int, singleCharMask: Int, masks: IntArray): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Drops empty forms so the scans never receive a blank path, for example when dir.path is
         * empty.
         */
        private fun listOfNonEmpty(vararg path: String) : List<String> = path.filter { it.isNotEmpty() }

        /**
         * Calls errorResult if a matching process is found for dir. On Windows without skipMoving,
         * it moves dir and returns the new location, and otherwise it returns dir unchanged.
         */
        fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
            if (OS.isMac) {
                // Passes the absolute, canonical and as-given forms, so a match on any of them
                // counts as running.
                val isProcessRunning = Processes.scanForProcessesFromPath(listOfNonEmpty(dir.absolutePath, dir.canonicalPath,dir.path))

                if (isProcessRunning) {
                    Logger.info(companionStrings[1])
                    errorResult(companionStrings[8])
                }
            }

            if (OS.isLinux) {
                // Passes the same three forms in a different order.
                val isProcessRunning = Processes.scanProcPidCwd(listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))
               if (isProcessRunning) {
                     Logger.info(companionStrings[11])
                   errorResult(companionStrings[14])
               }
            }

            if (OS.isWindows) {
                val paths = Win32Integration.listPathsOfWindowsRunningProcesses()
                // This is a substring test: any running process path that contains the canonical
                // path blocks removal.
                if (paths.any { it.contains(dir.canonicalPath) }) {
                     Logger.info(companionStrings[11])
                    errorResult(companionStrings[9])
                }

                if (!skipMoving) {
                    // Example: a timestamp of 1234 gives the canonical path, then entry 12, then
                    // 1234.
                    val trashDirectory = File(dir.canonicalPath + companionStrings[12]+ Instant.now().toEpochMilli())
                    try {
                        // A failed move is logged and turned into errorResult, so removal never
                        // proceeds on a directory that could not be moved.
                        moveFile(dir, trashDirectory, false)
                        return trashDirectory
                    } catch (e: Throwable) {
                        Logger.info(companionStrings[5] + dir + companionStrings[10] + trashDirectory + companionStrings[3])
                         errorResult(companionStrings[9])
                    }
                }
            }

           // Reached on macOS and Linux when no process matches, and on Windows when skipMoving is
           // true.
           return dir
        }
    }

}
