/*
 * Implements the Mac variant of the OS integration hooks: installing the running app into a target
 * folder and starting the copy, writing or deleting an autorun agent file, and opening files,
 * URLs, settings and logs through external processes. Every command path, argument and log text
 * comes from the decodedStrings table, which the companion init fills once when the class loads.
 * Because of that, the array index is the only link between a call and its literal. Install-time
 * and open-time helpers share only that table and the inherited commandLine and logsDirectory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

/**
 * Passes the command line and log file to the shared implementation; flags such as isDebug and
 * isMinimize are read from the inherited commandLine.
 */
class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

    /**
     * Runs a fixed sequence: probe writability, then create, copy and post-process the target only
     * when writable, then launch the copy. Failures report through errorResult with a plain
     * message, and failure of the post-processing step is only logged as a warning.
     */
    override fun install(installTarget: String) {
        val path: File = StandardPaths.applicationDir
        // Decides both whether the copy steps run and which first start argument the launched copy
        // receives.
        var canWrite = true
        val appDir = File(installTarget)
        // A probe file inside the target; a failed write marks the folder read-only instead of
        // aborting the install.
        val tmp: File = appDir / decodedStrings[49]
        try {
            tmp.writeText(decodedStrings[8])
        } catch (e: Throwable) {
            Logger.error(decodedStrings[61] + tmp)
            canWrite = false
        }
        // Runs even after a failed write; File.delete returns false rather than throwing when the
        // probe was never created.
        tmp.delete()

        Logger.debug(decodedStrings[12] + path + decodedStrings[60] + installTarget)

        if (canWrite) {
            try {
                Logger.info(decodedStrings[36] + installTarget)
                // Creation must succeed before the copy below; errorResult reports a failure here.
                Processes.executeProcessAndWait(File(decodedStrings[47]), listOf(decodedStrings[16], installTarget))
            } catch (e: Throwable) {
                Logger.error(decodedStrings[29] + installTarget + ' ' + e.message)
                errorResult("Cannot create the install folder")
            }
            try {
                Logger.info(decodedStrings[65] + path.absolutePath + decodedStrings[70] + installTarget)
                // Copies the running application's directory (source) into installTarget
                // (destination), so the copy depends on the previous step having made the folder.
                Processes.executeProcessAndWait(
                    File(decodedStrings[7]),
                    listOf(decodedStrings[56], path.absolutePath, installTarget)
                )
            } catch (e: Throwable) {
                Logger.error(decodedStrings[73] + path + decodedStrings[70] + installTarget + e.message)
                errorResult("Cannot copy the app")
            }
            try {
                Processes.executeProcessAndWait(File(decodedStrings[13]), listOf(decodedStrings[34], decodedStrings[38], installTarget))
            } catch (e: Throwable) {
                Logger.warn(decodedStrings[52] + installTarget + decodedStrings[14] + e.message)
            }

            try {
                // Removes one entry inside the freshly copied folder if present; any error is
                // logged at debug level and never stops the install.
                val symlinkPath = File(installTarget) / decodedStrings[39]
                if (symlinkPath.exists()) {
                    symlinkPath.delete()
                }
            } catch (e: Throwable) {
                Logger.debug(e)
            }
        }
        try {
            // Runs whether or not the copy happened, using a PATH lookup first and a fixed file
            // when the lookup returns null. The process is forked without waiting.
            Processes.forkProcessNoWait(
                StandardPaths.findExecutable(decodedStrings[62]) ?: File(decodedStrings[57]), listOf(
                    installTarget
                )
            )
        } catch (e: Throwable) {
            Logger.error(decodedStrings[26] + e.message)
        }
        // The launched copy receives the current process id, so its first argument differs between
        // a real copy (canWrite) and the read-only case.
        val startParams = mutableListOf(
            if (canWrite) decodedStrings[55] else decodedStrings[1],
            decodedStrings[9],
            OS.PID.toString()
        )
        // Extra flags are only appended, so the first three arguments keep fixed positions.
        if (commandLine.isMinimize) {
            startParams.add(decodedStrings[43])
        }

        if (commandLine.isDebug) {
            startParams.add(decodedStrings[53])
        }

        try {
            // Launches an executable three levels under appDir without waiting; launch failure is
            // reported through errorResult.
            Processes.forkProcessNoWait(appDir / decodedStrings[33] / decodedStrings[25] / decodedStrings[51], startParams)
        } catch (e: Throwable) {
            Logger.error(decodedStrings[0])
            errorResult("Cannot start the installed app")
        }
        // A non-writable target is still reported as an error, but only after the launch attempt
        // above.
        if (!canWrite) {
            errorResult(decodedStrings[50] + installTarget)
        }
    }

    /**
     * Uninstalling only removes the autorun agent; installed files are left in place.
     */
    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // In debug mode autorun is never touched, whatever runOnStartup says.
        if (commandLine.isDebug) return
        ensureAutorun(runOnStartup)
    }

    /**
     * Enabled writes a fresh agent file; disabled deletes it. Both paths are idempotent, and a
     * repeated enable simply overwrites the file.
     */
    override fun ensureAutorun(enabled: Boolean) {
        val agentDir = StandardPaths.home / decodedStrings[63] / decodedStrings[17]
        val agentFile = agentDir / decodedStrings[35]

        if (enabled) {
            // mkdirs is a no-op when the directory exists, so repeated enables are harmless.
            agentDir.mkdirs()

            Logger.info(decodedStrings[66] + agentFile)
            // The file text embeds the current applicationFile and two log paths under
            // logsDirectory, so it must be rewritten whenever those locations change.
            agentFile.writeText(
                (decodedStrings[23] +
                        StandardPaths.applicationFile + decodedStrings[48] + (logsDirectory / decodedStrings[64]) + decodedStrings[2] + (logsDirectory / decodedStrings[15]) + decodedStrings[58])
            )
        } else {
            Logger.info(decodedStrings[24] + agentFile)
            // Deleting a missing file returns false without an exception, so disabling twice is
            // safe to call.
            agentFile.delete()
        }
    }

    override fun openFile(filename: String) {
        // The filename is placed between the table prefix and a closing quote inside the script
        // text.
        runOsaScript(decodedStrings[40] + filename + '"')
    }

    override fun editFile(filename: String) {
        // Same executable as openUrl, with one extra argument before the filename; the Boolean
        // result is ignored.
        tryRunSystemExecutable(decodedStrings[30], decodedStrings[42], filename)
    }

    override fun openUrl(url: String) {
        // Only when the external executable reports failure does control fall through to the
        // logged fallback in the base class.
        if (tryRunSystemExecutable(decodedStrings[30], url)) return
        Logger.info(decodedStrings[3] + url + decodedStrings[71])
        super.openUrl(url)
    }

    /**
     * A fixed label computed on each access; it holds no state.
     */
    val fileManagerName: String
        get() = decodedStrings[20]

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks {
        // The links handler works on a path under the user's home directory plus the two settings
        // managers passed in.
        return OSLinksMacApp(
            StandardPaths.home / decodedStrings[46] / decodedStrings[67], channelSettings,
            settingsManager
        )
    }

    override fun openSystemProxySettings() {
        runOsaScript(decodedStrings[4])
    }

    override fun openEventLog(eventLogPath: String) {
        val params = listOf(decodedStrings[28], eventLogPath)
        try {
            // A null from findExecutable makes !! throw, and the catch below treats that like a
            // failed launch by opening the log path instead.
            Processes.forkProcessNoWait(StandardPaths.findExecutable(decodedStrings[41])!!, params)
        } catch (th: Throwable) {
            Logger.error(decodedStrings[69] + eventLogPath + decodedStrings[54])

            openPath(eventLogPath)
        }
    }

    /**
     * Builds, for each old configuration directory, the path to its recent-projects file.
     */
    override fun getOldConfigPaths(config: IntelliJConfiguration): List<String> {
        val directory = config.directory

        // An empty pattern would otherwise become a regex matching only empty names; it returns
        // early instead.
        if (directory.isEmpty())
            return emptyList()

        val filter = FileFilter {
            // Only '*' is rewritten; other regex metacharacters in directory keep their regex
            // meaning, and matches requires the whole name to fit.
            file -> file.isDirectory && file.name.matches(Regex(directory.replace("*", decodedStrings[37])))
        }

        val configLocationFile = StandardPaths.configLocationFile
        // listFiles returns null when the folder is missing or unreadable, which maps to an empty
        // list. Each match yields configLocationFile/name/<fixed segment>/recentProjectsFilename.
        return configLocationFile.listFiles(filter)?.map {
            (configLocationFile / it.name / decodedStrings[6] / config.recentProjectsFilename).absolutePath
        } ?: emptyList()
    }

    /**
     * Forks a fixed executable with one flag and the script as separate arguments, and does not
     * wait for it.
     */
    private fun runOsaScript(script: String) {
        Processes.forkProcessNoWait(File(decodedStrings[44]), listOf(decodedStrings[10], script))
    }

    companion object {
        /**
         * Holds 74 entries, assigned once by init before any instance method can run.
         */
        private val decodedStrings: Array<String>

        /**
         * Single-character input gets one extra XOR with '2' before decodeString applies its own
         * pass; longer input is returned unchanged.
         */
        private fun toPaddedChars(str: String): CharArray {
            val res = str.toCharArray()
            if (res.size < 2) {
                res[0] = (res[0].code xor '2'.code).toChar()
            }
            return res
        }

        /**
         * Mutates chars in place and returns the result as an interned String.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (chars.size > index) {
                // Each char is XORed with key XOR a seven-step cycle. For key 98 at index 9, 9 % 7
                // = 2 selects ' ' (32), giving a mask of 98 xor 32 = 66.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> '/'
                    1 -> '\u0017'
                    2 -> ' '
                    3 -> 'z'
                    4 -> 'g'
                    5 -> 'Q'
                    else -> '2'
                }.code)).toChar()
                index++
            }
            return String(chars).intern()
        }

        // Decodes the string table: each chunk is prefixed by its length, the first block uses key 98, the second key 56.
        init {
            // The unchecked cast below relies on the two blocks yielding exactly 74 chunks, one
            // per slot.
            val strings = arrayOfNulls<String>(74)
            var index = 0
            var encoded = "\u000e\u0014,vjGp>\u0001#jq\u0013\$%\u0010bqk@\$,\u0019.}a\u00131=\u0005\u0009`X0}vG1?\u0001.qZ1lwZ>*KH\$nV)s&6ykW1?\u0011\u0007jw\\\"\u001d\u00146p9\u001c;(\u000c|\$vG\"\$\u001b%&\u0008\u0002\u0005'vl]7mN\"\u0005'v%_?.\u00146qj]po\u000doyuC<([1avG5 \u00050}cV\"(\u001b!}v\u00093\"\u0018lyuC<([2j`U5?\u0010,{`\u001d>(\u00015wwXo\u001d\u0007-`lV#o\u00088\u001b7k`Wpx\u0007\"\u00056qj]#"
            var length = "\u000e\u0014,vjGp>\u0001#jq\u0013\$%\u0010bqk@\$,\u0019.}a\u00131=\u0005\u0009`X0}vG1?\u0001.qZ1lwZ>*KH\$nV)s&6ykW1?\u0011\u0007jw\\\"\u001d\u00146p9\u001c;(\u000c|\$vG\"\$\u001b%&\u0008\u0002\u0005'vl]7mN\"\u0005'v%_?.\u00146qj]po\u000doyuC<([1avG5 \u00050}cV\"(\u001b!}v\u00093\"\u0018lyuC<([2j`U5?\u0010,{`\u001d>(\u00015wwXo\u001d\u0007-`lV#o\u00088\u001b7k`Wpx\u0007\"\u00056qj]#".length
            // The first chunk's length is fixed here rather than read from the text. With offset
            // starting at -1, the first chunk spans 0..29, index 30 holds the next length, and the
            // next chunk starts at 31.
            var chunkLength = '\u001e'.code
            var offset = -1
            outer@ while (true) {
                var key = 98
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toPaddedChars(chunk))
                    if (stage == 0) {
                        strings[index++] = decoded
                        offset += chunkLength
                        // In the second block, reaching the end of the text is the only exit from
                        // both loops.
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        // Stage -1 means the first block; each further chunk restarts the outer
                        // loop, which resets key to 98.
                        strings[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        // At the end of the first block, decoding switches to the second text with
                        // an initial chunk length of 7 and the same offset scheme.
                        encoded = "8Mq,p\u000az\u0004cJk6\u000e:\u0002o#6\u001d'q@jo/\u0000n\u0002:J\u0009bAm1:\u000d*&\u001e\u0010^Ak6>\u0005f~A\u007fb9\u001bez\u000f\u000e8Zk0p\u000bcy\u0000`#+\u001dx\u0002-\u000f\u000dvH},+Goe]6.0\u000e\u0002:_\u000c[Nm,<\u0001KpJv6,\u0009bAm1:\u000d*&\u0017\u0009bAm1:\u000d*&\u0016\u0006QFv&:\u001b\u0009bAm1:\u000d*%\u001e\u0009bAm1:\u000d*%\u001d\u0105+\u0010`/3I|r]k+0\u000775\u001e6r}IoyLw&6\u0007m*\u000dM\u0016\u0019D25\u0010&HcHNXlL\u001b\u000f,*gCq1+IZBmT\u000b\u001cI(:\u00007\u0003/\u0019fr\u00007\u0006\u000b-*GcQ\u0011\u000bI;9\u001f7m\u001a'(7\u000dp6+\u001908\u0000o5(Gkg_t'q\u000aez\u0000\\\u0016\u001b\u001a%G]w2:\u001b~ncq1+D;9\u001f6&+\u000d()%\$23\u0000yc\u000fn'-\u001acxA%`nG:5\u0011\u0012~;\u0000ic\u0011\u0012~4\u000cs)cy :\u000568D};aUyc]q,8WnrYl-0\u0005y9N\u007f'1\u001d68\\l06\u0007m)%\$):\u00104G]w%-\u0008gV]\u007f72\u000cdc\\\$m4\u000cs)\u0013y0-\u0008s)\u0013k6-\u0000dp\u0011\u001aEJu-)\u0000dp\u000fl*:IfvZv!7IkpJv6\u007f\u000eT@v6:\u0007~d\u0000U#<&Y\u001bTNv,0\u001d*eJ~0:\u001ab7[p'\u007f\u000fe{K}0eI\u0009bAm1:\u000d*%\u0018\u0002:[\u000eTNv,0\u001d*t]}#+\u000c*\u0004x_},\u0009bAm1:\u000d*\$\u001e\u0009bAm1:\u000d*\$\u001d\u000cSJn60\u0006fd\u0001y2/\u0003:Kj\u0014sJn60\u0006fd\u0001y%:\u0007~9_t+,\u001d\u0009T]}#+\u0000dp\u000f\u00029\u0005\u0014t@ul>\u0019z{J63*\u0008xvAl+1\u000c\u000cV_h.6\u000akcFw,,0cJt.\u007f\u0008zgCq!>\u001dcxA8`\u0019\u0000dsJj`\u007f\u001de7]}4:\u0008f7\u007fW\u0011\u00161*qFt'\u007fK\u0004x_},\u0002:J\u000a:\u0002u+1\u0000g~U}\u00128Zk0p\u000bcy\u0000w1>\u001aieFh6\u0009bAm1:\u000d*#\u001a\u000cV_h.6\u000akcFw,,\u000a8Mq,p\u0004asFjk+\u0000k6-\u0000dp\u0011\$1+\u001bcyH&or\u0004cyFu+%\u000c68\\l06\u0007m)\u00137#-\u001bkn\u0011\u0012~4\u000cs)}m,\u001e\u001dFxN|~p\u0002on\u0011\$6-\u001co8\u0011\u0012~4\u000cs)|l#1\u000dkeKW7+9kcG\$m4\u000cs)\u0013k6-\u0000dp\u0011\u000b9Xj++\u000c'cJk6#CG}b+\u0008xpJlb9\u0006fsJjb6\u001a*y@lb(\u001bccNz.:S*\u0008sJn60\u0006fd\u001fTNv,0\u001d*tC}#-I~\u007fJ83*\u0008xvAl+1\u000c*xI8\u0007:\u0002|'=\u001cm\u00147Xq67I~\u007fJ8.0\u000e*aF}5:\u001b\u000b:\u0002q,+\u000cmeNl'\u0003:}h\u000e8Zk0p\u000bcy\u0000l-*\u000ab\u001b+\u0000k6-\u0000dp\u0011\u0012~p\u000dct[&HcFz{Fk6ac\u0009bAm1:\u000d*\"\u0016\u00047[wb\u0010TNv,0\u001d*`]q6:I~x\u000f\u0005c@m!7\u0007[Fz0>\u001bs\u000dvH},+Geb[6.0\u000e\u0008T@h;6\u0007m7\u0019@]q66\u0007m7[p'\u007f\u0005kbA{*\u007f\u0008mrAlb\u0008SJn60\u0006fd\u0009bAm1:\u000d*!\u0017\u001aTNv,0\u001d*x_},\u007f\u001dbr\u000f}4:\u0007~7Cw%\u007f\u00047[wb\u00177Fvb+\u0001o7K}\$>\u001cfc\u000fz00\u001eyr]\u0009bAm1:\u000d* \u001d\u000cTNv,0\u001d*t@h;\u007f"
                        length = "8Mq,p\u000az\u0004cJk6\u000e:\u0002o#6\u001d'q@jo/\u0000n\u0002:J\u0009bAm1:\u000d*&\u001e\u0010^Ak6>\u0005f~A\u007fb9\u001bez\u000f\u000e8Zk0p\u000bcy\u0000`#+\u001dx\u0002-\u000f\u000dvH},+Goe]6.0\u000e\u0002:_\u000c[Nm,<\u0001KpJv6,\u0009bAm1:\u000d*&\u0017\u0009bAm1:\u000d*&\u0016\u0006QFv&:\u001b\u0009bAm1:\u000d*%\u001e\u0009bAm1:\u000d*%\u001d\u0105+\u0010`/3I|r]k+0\u000775\u001e6r}IoyLw&6\u0007m*\u000dM\u0016\u0019D25\u0010&HcHNXlL\u001b\u000f,*gCq1+IZBmT\u000b\u001cI(:\u00007\u0003/\u0019fr\u00007\u0006\u000b-*GcQ\u0011\u000bI;9\u001f7m\u001a'(7\u000dp6+\u001908\u0000o5(Gkg_t'q\u000aez\u0000\\\u0016\u001b\u001a%G]w2:\u001b~ncq1+D;9\u001f6&+\u000d()%\$23\u0000yc\u000fn'-\u001acxA%`nG:5\u0011\u0012~;\u0000ic\u0011\u0012~4\u000cs)cy :\u000568D};aUyc]q,8WnrYl-0\u0005y9N\u007f'1\u001d68\\l06\u0007m)%\$):\u00104G]w%-\u0008gV]\u007f72\u000cdc\\\$m4\u000cs)\u0013y0-\u0008s)\u0013k6-\u0000dp\u0011\u001aEJu-)\u0000dp\u000fl*:IfvZv!7IkpJv6\u007f\u000eT@v6:\u0007~d\u0000U#<&Y\u001bTNv,0\u001d*eJ~0:\u001ab7[p'\u007f\u000fe{K}0eI\u0009bAm1:\u000d*%\u0018\u0002:[\u000eTNv,0\u001d*t]}#+\u000c*\u0004x_},\u0009bAm1:\u000d*\$\u001e\u0009bAm1:\u000d*\$\u001d\u000cSJn60\u0006fd\u0001y2/\u0003:Kj\u0014sJn60\u0006fd\u0001y%:\u0007~9_t+,\u001d\u0009T]}#+\u0000dp\u000f\u00029\u0005\u0014t@ul>\u0019z{J63*\u0008xvAl+1\u000c\u000cV_h.6\u000akcFw,,0cJt.\u007f\u0008zgCq!>\u001dcxA8`\u0019\u0000dsJj`\u007f\u001de7]}4:\u0008f7\u007fW\u0011\u00161*qFt'\u007fK\u0004x_},\u0002:J\u000a:\u0002u+1\u0000g~U}\u00128Zk0p\u000bcy\u0000w1>\u001aieFh6\u0009bAm1:\u000d*#\u001a\u000cV_h.6\u000akcFw,,\u000a8Mq,p\u0004asFjk+\u0000k6-\u0000dp\u0011\$1+\u001bcyH&or\u0004cyFu+%\u000c68\\l06\u0007m)\u00137#-\u001bkn\u0011\u0012~4\u000cs)}m,\u001e\u001dFxN|~p\u0002on\u0011\$6-\u001co8\u0011\u0012~4\u000cs)|l#1\u000dkeKW7+9kcG\$m4\u000cs)\u0013k6-\u0000dp\u0011\u000b9Xj++\u000c'cJk6#CG}b+\u0008xpJlb9\u0006fsJjb6\u001a*y@lb(\u001bccNz.:S*\u0008sJn60\u0006fd\u001fTNv,0\u001d*tC}#-I~\u007fJ83*\u0008xvAl+1\u000c*xI8\u0007:\u0002|'=\u001cm\u00147Xq67I~\u007fJ8.0\u000e*aF}5:\u001b\u000b:\u0002q,+\u000cmeNl'\u0003:}h\u000e8Zk0p\u000bcy\u0000l-*\u000ab\u001b+\u0000k6-\u0000dp\u0011\u0012~p\u000dct[&HcFz{Fk6ac\u0009bAm1:\u000d*\"\u0016\u00047[wb\u0010TNv,0\u001d*`]q6:I~x\u000f\u0005c@m!7\u0007[Fz0>\u001bs\u000dvH},+Geb[6.0\u000e\u0008T@h;6\u0007m7\u0019@]q66\u0007m7[p'\u007f\u0005kbA{*\u007f\u0008mrAlb\u0008SJn60\u0006fd\u0009bAm1:\u000d*!\u0017\u001aTNv,0\u001d*x_},\u007f\u001dbr\u000f}4:\u0007~7Cw%\u007f\u00047[wb\u00177Fvb+\u0001o7K}\$>\u001cfc\u000fz00\u001eyr]\u0009bAm1:\u000d* \u001d\u000cTNv,0\u001d*t@h;\u007f".length
                        chunkLength = '\u0007'.code
                        offset = -1
                    }
                    // Every chunk of the second block is decoded with key 56 inside this inner
                    // loop.
                    key = 56
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            // Kotlin does not check array elements on this cast, so an unfilled slot would stay
            // null.
            @Suppress("UNCHECKED_CAST")
            val table = strings as Array<String>
            decodedStrings = table
        }
    }

}
