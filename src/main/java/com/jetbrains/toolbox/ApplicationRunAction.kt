/*
 * Launches an installed tool by choosing how to start it from the platform and the package's
 * metadata. The entry point is start, which on macOS first tries the DMG launch and falls back on
 * any error. After that it runs an explicit command if one is set, then the DMG path for DMG
 * packages, then the single-executable path for Run and Copy packages. Every route ends in
 * executeProcess, which either waits for the process or forks it with a run-as mode taken from the
 * item or its channel settings. Log and error text comes from a string table built once in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * The three startActivate helpers only shape the argument list; all launch decisions happen in
 * start.
 */
class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {

    /** The variables added to the tool's environment when a start gives none. */
    var environment: Map<String, String> = emptyMap()

    /**
     * The default for additionalEnvironment is read from environment at call time, so the
     * startActivate helpers, which never pass it, pick up whatever environment holds at that
     * moment.
     */
    fun start(arguments: List<String>,
              wait: Boolean = false,
              background: Boolean = false,
              additionalEnvironment: Map<String, String> = environment) {
        Logger.info(xorStrings[20] + item.feedItem + xorStrings[21] + item.installDir + xorStrings[22] + item.feedItem.toDebugString())
        // check if we are running on mac
        if (OS.isMac) {
            // Any Throwable from the DMG launch is only logged, and control falls through to the
            // same command, type and run checks used on other platforms.
            try {
                // NOTE: on mac, running as a DMG package has priority over whatever the command that was specified
                dmg_execute(arguments, wait, background, additionalEnvironment)
                return
            }
            catch(e: Throwable) {
                Logger.info(xorStrings[1] + item.applicationDir + xorStrings[24] + e.message)
            }
        }

        // check if there is a command specified
        val appPackage = item.feedItem.`package`
        val command = appPackage.command
        // An empty string means no command, so a package with a blank command is dispatched by its
        // type instead.
        if (command != "") {
            execute_command(command, arguments, wait, additionalEnvironment)
            return
        }

        if (appPackage.type == ApplicationPackageType.Dmg) {
            dmg_execute(arguments, wait, background, additionalEnvironment)
            return
        }

        // no command, no DMG - so it is either a copy of an executable or a runnable package
        if (appPackage.type == ApplicationPackageType.Run || appPackage.type == ApplicationPackageType.Copy)  {
            execute_run(arguments, wait, additionalEnvironment)
        }
        else {
            Logger.error(xorStrings[6] + appPackage.toJson())
            errorResult(xorStrings[28] + appPackage.type + xorStrings[3])
        }
    }

    fun startActivateFrame() {
        start(emptyList())
    }

    fun startActivateProject(projectPath: String) {
        // The project path must exist on disk when this is called; otherwise an Exception naming
        // the path is thrown before any launch is tried.
        if(!File(projectPath).exists()) {
            throw Exception(xorStrings[12] + projectPath)
        }
        start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) {
        start(listOf(url))
    }

    /**
     * Tries three launches in turn: the plist-resolved binary for background starts, the package
     * command, then a plain launch of the app bundle. The first one that finds a path runs, and
     * the method returns.
     */
    private fun dmg_execute(arguments: List<String>,
                            wait: Boolean,
                            background: Boolean,
                            additionalEnvironment: Map<String, String>) {

        if(!OS.isMac) {
            errorResult(xorStrings[2])
        }

        val installRootDir = File(item.installDir)
        if (!installRootDir.exists()) {
            errorResult(xorStrings[9] + installRootDir.canonicalPath)
        }

        val realAppDir: File
        // When the flag is set, the bundle is searched for under the install directory; otherwise
        // the install directory itself must be the bundle, with its canonical path ending in the
        // expected suffix.
        if (item.feedItem.`package`.lookingAppUnderInstallDir) {
            realAppDir = getMacAppUnderDirectory(installRootDir)
        }
        else {
            if (!installRootDir.canonicalPath.endsWith(xorStrings[4])) {
                errorResult(xorStrings[27] + installRootDir.canonicalPath)
            }
            realAppDir = installRootDir
        }

        Logger.debug(xorStrings[11] + realAppDir)

        // This branch resolves from item.applicationDir rather than realAppDir. With no caller
        // arguments the binary gets an empty list, so the package arguments are dropped too; with
        // arguments ["p"] and package arguments ["-x"] it gets ["-x", "p"].
        if (background) {
            val exePath = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (exePath != null) {
                executeProcess(exePath, if(arguments.isNotEmpty()) item.feedItem.`package`.arguments + arguments else emptyList(), wait, additionalEnvironment)
                return
            }
        }

        if (item.feedItem.`package`.command.isNotEmpty()) {
            val execPath = item.applicationDir / item.feedItem.`package`.command
            // If the command is not a file under the application directory, the plist executable
            // is used instead; if neither resolves, control falls through to the plain launch
            // below.
            val cmdPath = if(execPath.exists()) {
                execPath
            }
            else {
                PlistHelper.resolveExecutablePath(item.applicationDir)
            }
            if(cmdPath != null) {
                executeProcess(cmdPath, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
                return
            }
        }

        // Built as first entry, bundle path, then a separator entry followed by package and caller
        // arguments only when caller arguments exist, so with no arguments the list has exactly
        // two items.
        val plainArgs = mutableListOf<String>()

        plainArgs.add(xorStrings[0])

        plainArgs.add(realAppDir.canonicalPath)

        if(arguments.isNotEmpty()) {
            plainArgs.add(xorStrings[8])
            plainArgs.addAll(item.feedItem.`package`.arguments)
            plainArgs.addAll(arguments)
        }

        executeProcess(File(xorStrings[23]), plainArgs, wait, additionalEnvironment)
    }

    private fun execute_command(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The command is resolved under the install root, and the package's own arguments always
        // come before the caller's.
        executeProcess(getPathUnderRootDirectory(File(item.installDir), execPath), item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
    }

    private fun execute_run(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if(! OS.isWindows) {
            errorResult(xorStrings[14])
        }
        val location = File(item.installDir)
        if(! location.exists()) {
            errorResult(xorStrings[18] + location.canonicalPath)
        }
        // Exactly one file whose name ends with the suffix must exist; a null listing, zero
        // matches or several matches all produce an error message listing whatever was found.
        val execs = location.listFiles { f -> f.name.endsWith(xorStrings[31]) }
        if (execs?.size != 1) {
            val errorMessage = xorStrings[29] + execs?.joinToString(xorStrings[26])
            Logger.debug(errorMessage)
            errorResult(errorMessage)
        }
        val entry = execs.first()
        Logger.debug(xorStrings[13] + entry)
        executeProcess(entry, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
    }

    private fun executeProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The process runs with the executable's parent folder as its working directory, which is
        // null for a path with no parent.
        val workingDirectory = path.parentFile
        if (wait) {
            Processes.executeProcessAndWait(path, arguments, workingDirectory, additionalEnvironment)
        } else {
            Processes.forkProcessNoWait(path, arguments, workingDirectory, additionalEnvironment, runAsMode())
        }
    }

    /**
     * The item flag wins: if it is set, settings are never loaded. With no saved channel settings
     * the result is RunAsUser; otherwise the runAsAdmin setting decides.
     */
    private fun runAsMode(): Processes.RunAsMode {
        if(item.runAsAdministrator) {
            return Processes.RunAsMode.RunAsAdministrator
        }
        val settings = appSettings.loadChannelSettings(item) ?: return Processes.RunAsMode.RunAsUser
        return if (settings.runAsAdmin) Processes.RunAsMode.RunAsAdministrator else Processes.RunAsMode.RunAsUser
    }

    private companion object {
        @JvmField
        val xorStrings: Array<String> = decodeStrings()

        // two packed tables of length-prefixed chunks, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            // Each chunk is preceded by a char whose code is its length, except the first chunk of
            // each table, whose length is preset. With index at -1 and length 2, the first chunk
            // is substring(0, 2), the length is then read at 2, and the next chunk starts at 3.
            var packed = "G0\u001e\$>{\u0002b\u001bM\u0018%jF1\u000e_J0a\u0002p\u001f\\J3zLu\u0003IPq +?/Ca\u001f\u000c\u0008\$aF}\u000a\u000c\u0018\$aQ1\u0000BJ<nA^<\u000c\u0005?c[\u0010J8|\u0002\u007f\u0000XJ#zL\u007f\u000eN\u00064\u0004D0\u007fR\u00078\$aLx\u0001K\u0011??dL~\u0018BJ!nAz\u000eK\u000fk/\u00079%nPe\u000aH\u0006G|nPv\u001c\u001b#?|Vp\u0003@J7`Nu\u000a^J8|\u0002|\u0006_\u00198aE+O\u0007=0fVx\u0001K\u000c+!\u007f\u0002s\u001aB\u000e=j\u00181\u0013:#`Ht\u000cXJ?`V1\u0009C\u001f?k\u00181\u00099%nPe\u0006B\u000dq'+q}W\u007f\u0001M\u0008=j\u0002a\u000eO\u00010hG1\u001dY\u0004\"/M\u007fO{\u0003?kMf\u001c\u000c\u0005?c[\u000b8\$a\u0002p\u001c\u000c\u001f\"jP\u00148\$a\u0002p\u001c\u000c\u000b5bK\u007f\u0006_\u001e#nV~\u001d\u0008.4{Cr\u0007I\u000e\u001b#?|Vp\u0003@J7`Nu\u000a^J8|\u0002|\u0006_\u00198aE+O\u0008&0zLr\u0007I\u0018\u00048\$a\u0002\u0004J8a\u0002\u0002Fq\u000dE\$|P>\u000dE\u0004~`Rt\u0001\u0002Pq\u0008+2{Kg\u000eX\u000f\u0002Fq\u0013\$>{\u0002p\u0001\u000c\u000b!\u007f\u0002s\u001aB\u000e=j\u00181\u000d:0lIp\u0008IJ%vRtO /)\u007fGr\u001bI\u000eq`LtOI\u00124lWe\u000eN\u00064#\u0002w\u0000Y\u000455\u0002"
            var key = 27
            var chunkLength = 2
            var index = -1
            var lastTable = false
            while (true) {
                index++
                decoded[count++] = decode(key, unpackChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                // When a table is exhausted, the second table is loaded with its own key and
                // first-chunk length; after it, the loop stops. The final unchecked cast relies on
                // the two tables together filling all 33 slots.
                if (index < packed.length) {
                    chunkLength = packed[index].code
                    continue
                }
                if (lastTable) {
                    break
                }
                packed = "io \u0010\u0004\u0002r1\u0001\u000c~b'D1@\u0004Ed!\u00013"
                key = 93
                chunkLength = 4
                index = -1
                lastTable = true
            }
            return decoded as Array<String>
        }

        private fun unpackChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-char chunk gets an extra xor with 0x37 before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7, so positions 0 and 7 both use 113. Each char is
                // xored with the table key xored with that mask, and the resulting string is
                // interned.
                val mask = when (i % 7) {
                    0 -> 113
                    1 -> 74
                    2 -> 20
                    3 -> 57
                    4 -> 10
                    5 -> 116
                    else -> 55
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
