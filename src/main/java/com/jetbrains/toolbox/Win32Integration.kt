/*
 * Wraps Windows calls made through JNA: the registry, per-user URL schemes and autorun, and the
 * user's stored environment. It also covers elevated starts, process and window queries,
 * command-line quoting and Start menu shortcuts. Registry helpers work in HKCU or HKLM, and only
 * the read and list calls pick the 32- or 64-bit view. Shortcuts go through PowerShell's
 * WScript.Shell object, and native handles are released in finally blocks.
 */
package com.jetbrains.toolbox

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.ShlObj
import com.sun.jna.platform.win32.Tlhelp32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger
import java.io.File

/** Native Windows functions, through JNA. Compiles everywhere; called only on Windows. */
object Win32Integration {
    enum class RegistryHive(internal val hkey: WinReg.HKEY) {
        RegistryHive_HKCU(WinReg.HKEY_CURRENT_USER),
        RegistryHive_HKLM(WinReg.HKEY_LOCAL_MACHINE),
    }

    class ShortcutInfo(val target: String)

    private const val APP_NAME = "Devtools"
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val CLASSES_KEY = "Software\\Classes\\"

    /**
     * isWow6432 selects the 32-bit registry view; otherwise the 64-bit view is read.
     */
    private fun view(isWow6432: Boolean) = if (isWow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY

    fun readRegValue(hive: RegistryHive, path: String, name: String, isWow6432: Boolean): String =
        try {
            if (Advapi32Util.registryValueExists(hive.hkey, path, name, view(isWow6432)))
                Advapi32Util.registryGetStringValue(hive.hkey, path, name, view(isWow6432)) ?: ""
            else ""
        } catch (e: Throwable) {
            ""
        }

    fun listRegKeys(hive: RegistryHive, path: String, isWow6432: Boolean): List<String> =
        if (Advapi32Util.registryKeyExists(hive.hkey, path, view(isWow6432)))
            Advapi32Util.registryGetKeys(hive.hkey, path, view(isWow6432)).toList()
        else emptyList()

    fun writeRegValue(hive: RegistryHive, path: String, name: String, value: String) {
        // The key is created when missing, so a value can be written without setup; these writes
        // use the default registry view.
        Advapi32Util.registryCreateKey(hive.hkey, path)
        Advapi32Util.registrySetStringValue(hive.hkey, path, name, value)
    }

    fun deleteRegValue(hive: RegistryHive, path: String, name: String) {
        if (Advapi32Util.registryValueExists(hive.hkey, path, name)) Advapi32Util.registryDeleteValue(hive.hkey, path, name)
    }

    /** Deletes the key with all its sub-keys. */
    fun deleteRegKey(hive: RegistryHive, path: String) {
        if (!Advapi32Util.registryKeyExists(hive.hkey, path)) return
        // Sub-keys are removed first, depth first, because a registry key that still has sub-keys
        // cannot be deleted.
        for (sub in Advapi32Util.registryGetKeys(hive.hkey, path)) deleteRegKey(hive, "$path\\$sub")
        Advapi32Util.registryDeleteKey(hive.hkey, path)
    }

    fun registerProtocolHandler(protocol: String, executable: File) {
        val hkcu = RegistryHive.RegistryHive_HKCU
        // Under HKCU\Software\Classes the scheme is registered for this user only, and the empty
        // "URL Protocol" value marks the key as a URL scheme.
        writeRegValue(hkcu, CLASSES_KEY + protocol, "", "URL:$protocol")
        writeRegValue(hkcu, CLASSES_KEY + protocol, "URL Protocol", "")
        // The shell puts the link in place of %1; quoting both the path and %1 keeps each of them
        // one argument despite spaces.
        writeRegValue(hkcu, "$CLASSES_KEY$protocol\\shell\\open\\command", "", "\"${executable.absolutePath}\" \"%1\"")
    }

    fun unregisterProtocolHandler(protocol: String) = deleteRegKey(RegistryHive.RegistryHive_HKCU, CLASSES_KEY + protocol)

    /**
     * The Run value holds a whole command line, so the executable path is quoted when it has
     * spaces.
     */
    fun ensureAutoRunEntry() =
        writeRegValue(RegistryHive.RegistryHive_HKCU, RUN_KEY, APP_NAME, convertArgListToString(listOf(OS.applicationExecutable.absolutePath)))

    fun removeAutoRunEntry() = deleteRegValue(RegistryHive.RegistryHive_HKCU, RUN_KEY, APP_NAME)

    /** The user's current environment (with the changes made since this process started), not the inherited one. */
    val currentUserEnvironment: Map<String, String>
        get() {
            val token = WinNT.HANDLEByReference()
            // CreateEnvironmentBlock needs a token opened with query and duplicate access.
            if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY or WinNT.TOKEN_DUPLICATE, token))
                throw IllegalStateException(Kernel32Util.getLastErrorMessage())
            try {
                val block = PointerByReference()
                // With inherit false, the block is built only from the user's stored variables and
                // not from this process's environment.
                if (!Userenv.INSTANCE.CreateEnvironmentBlock(block, token.value, false))
                    throw IllegalStateException(Kernel32Util.getLastErrorMessage())
                try {
                    val result = LinkedHashMap<String, String>()
                    var offset = 0L
                    while (true) {
                        // The block is a run of NUL-terminated UTF-16 "name=value" strings that
                        // ends with an empty one; "A=1" is 3 characters, so the next entry starts
                        // 4 × WCHAR_SIZE bytes later.
                        val entry = block.value.getWideString(offset)
                        if (entry.isEmpty()) break
                        offset += (entry.length + 1) * Native.WCHAR_SIZE
                        // The search for '=' starts at index 1, so a name that begins with '='
                        // keeps that character: "=C:=C:\x" gives name "=C:" and value "C:\x".
                        val eq = entry.indexOf('=', 1)
                        if (eq > 0) result[entry.substring(0, eq)] = entry.substring(eq + 1)
                    }
                    return result
                } finally {
                    Userenv.INSTANCE.DestroyEnvironmentBlock(block.value)
                }
            } finally {
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        }

    private interface Userenv : StdCallLibrary {
        fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE?, inherit: Boolean): Boolean
        fun DestroyEnvironmentBlock(environment: Pointer): Boolean

        companion object {
            /**
             * userenv is loaded on first use, so nothing native is touched until the environment
             * is read.
             */
            val INSTANCE: Userenv by lazy { Native.load("userenv", Userenv::class.java) }
        }
    }

    /** Starts the program through the UAC prompt ("runas"). */
    fun runProcessElevated(path: File, arguments: List<String>, workingDir: File) {
        val info = ShellAPI.SHELLEXECUTEINFO()
        // The runas verb starts the program elevated through the consent prompt; the call returns
        // once the program is started and does not wait for it.
        info.lpVerb = "runas"
        info.lpFile = path.absolutePath
        info.lpParameters = convertArgListToString(arguments)
        info.lpDirectory = workingDir.absolutePath
        info.nShow = WinUser.SW_SHOWNORMAL
        // A failed start, including a declined prompt, throws with the system's last error
        // message.
        if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
            errorResult("Cannot start $path as administrator: " + Kernel32Util.getLastErrorMessage())
        }
    }

    fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
        var found = false
        // EnumWindows walks the top-level windows; the callback returns false once a visible
        // window of pid is found, which ends the walk.
        User32.INSTANCE.EnumWindows({ hwnd: WinDef.HWND, _: Pointer? ->
            val windowPid = IntByReference()
            User32.INSTANCE.GetWindowThreadProcessId(hwnd, windowPid)
            if (windowPid.value.toLong() == pid && User32.INSTANCE.IsWindowVisible(hwnd)) found = true
            !found
        }, null)
        return found
    }

    /** The executable paths of the running processes that this user may query. */
    fun listPathsOfWindowsRunningProcesses(): List<String> {
        // The snapshot lists all processes as of one moment; an invalid handle yields an empty
        // list.
        val snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, WinDef.DWORD(0))
        if (snapshot == WinBaseInvalid) return emptyList()
        val paths = ArrayList<String>()
        try {
            val entry = Tlhelp32.PROCESSENTRY32.ByReference()
            var more = Kernel32.INSTANCE.Process32First(snapshot, entry)
            while (more) {
                // Processes this user may not open fail the name query and are skipped.
                runCatching { Kernel32Util.QueryFullProcessImageName(entry.th32ProcessID.toInt(), 0) }
                    .onSuccess { paths += it }
                more = Kernel32.INSTANCE.Process32Next(snapshot, entry)
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(snapshot)
        }
        return paths
    }

    private val WinBaseInvalid get() = WinNT.INVALID_HANDLE_VALUE

    /** Quotes the arguments into one command line the way CommandLineToArgvW splits it. */
    fun convertArgListToString(args: List<String>): String = args.joinToString(" ") { arg ->
        if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) return@joinToString arg
        // Empty arguments and arguments with a space, tab or quote are quoted. Backslashes count
        // literally unless a quote follows: before an embedded quote they are doubled plus one.
        // Examples: say "hi" gives "say \"hi\"", a\"b gives "a\\\"b", and an empty argument gives
        // "".
        val sb = StringBuilder("\"")
        var backslashes = 0
        for (c in arg) {
            when (c) {
                '\\' -> backslashes++
                '"' -> { sb.append("\\".repeat(backslashes * 2 + 1)).append('"'); backslashes = 0 }
                else -> { sb.append("\\".repeat(backslashes)).append(c); backslashes = 0 }
            }
        }
        // Trailing backslashes are doubled so that the closing quote is not read as escaped: a b\
        // gives "a b\\".
        sb.append("\\".repeat(backslashes * 2)).append('"').toString()
    }

    fun openExplorerAndSelect(path: String) {
        // "/select," opens the containing folder with the item highlighted; Explorer is started
        // and not waited for.
        ProcessBuilder("explorer.exe", "/select,$path").start()
    }

    /**
     * CSIDL_PROGRAMS names the current user's Start menu Programs folder.
     */
    private val startMenuPrograms: File get() = File(Shell32Util.getFolderPath(ShlObj.CSIDL_PROGRAMS))

    /**
     * An absolute name is used as given; a relative one such as Devtools.lnk lands in the Programs
     * folder.
     */
    private fun linkFile(linkName: String): File = File(linkName).let { if (it.isAbsolute) it else startMenuPrograms / linkName }

    private const val APP_LINK = "$APP_NAME.lnk"

    fun ensureStartMenuShortcut() = ensureShortcut(APP_LINK, APP_NAME, OS.applicationExecutable.absolutePath)

    fun removeStartMenuShortcut() = removeShortcut(APP_LINK)

    /** Creates or updates a `.lnk` file, relative to the Start menu's programs folder unless absolute. */
    fun ensureShortcut(linkName: String, displayName: String, targetPath: String) {
        val link = linkFile(linkName)
        link.parentFile?.mkdirs()
        // CreateShortcut opens the .lnk whether or not it exists, so Save creates it or overwrites
        // it; the working folder is the target's parent, or empty when it has none.
        runPowerShell(
            "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(\$env:LINK_PATH); \$s.TargetPath = \$env:LINK_TARGET; " +
                "\$s.WorkingDirectory = \$env:LINK_DIR; \$s.Description = \$env:LINK_NAME; \$s.Save()",
            mapOf("LINK_PATH" to link.absolutePath, "LINK_TARGET" to targetPath, "LINK_DIR" to (File(targetPath).parent ?: ""), "LINK_NAME" to displayName)
        )
    }

    fun removeShortcut(linkName: String) {
        val link = linkFile(linkName)
        if (link.exists() && !link.delete()) Logger.warn("Cannot delete shortcut $link")
    }

    fun readShortcutTarget(link: File): ShortcutInfo? {
        // Files that are not .lnk return null without starting PowerShell, as does an empty target
        // or a failed read.
        if (!link.name.endsWith(".lnk", ignoreCase = true)) return null
        return try {
            val target = runPowerShell("(New-Object -ComObject WScript.Shell).CreateShortcut(\$env:LINK_PATH).TargetPath", mapOf("LINK_PATH" to link.absolutePath)).trim()
            if (target.isEmpty()) null else ShortcutInfo(target)
        } catch (e: Throwable) {
            Logger.debug(e, "Cannot read shortcut $link")
            null
        }
    }

    /** Runs a PowerShell command; values go in through environment variables, so nothing needs quoting. */
    private fun runPowerShell(command: String, values: Map<String, String>): String {
        // -NoProfile keeps the user's profile scripts out of the run and its output, and
        // -NonInteractive makes a prompt fail instead of hang.
        val builder = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command).redirectErrorStream(true)
        // The values are added to the inherited environment, where the command reads them as
        // $env:NAME.
        builder.environment() += values
        val process = builder.start()
        process.outputStream.close()
        // All output is read before the wait, so the child cannot block on a full pipe; a non-zero
        // exit throws with that output.
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) errorResult("PowerShell failed: $output")
        return output
    }
}
