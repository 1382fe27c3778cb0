/*
 * Resolves the folders the app uses on each OS. Every property is a getter, so each access
 * recomputes its value from user.home, environment variables and OS checks. env treats a blank
 * variable as unset.
 */
package com.jetbrains.toolbox

import java.io.File

/** Per-OS standard folders, read from `user.home` and the XDG variables at each call. */
object StandardPaths {
    private const val APP_FOLDER = "devtools"

    private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

    val home: File get() = File(System.getProperty("user.home"))

    /**
     * XDG_DATA_HOME wins when set; otherwise ~/.local/share is used.
     */
    private val xdgDataHome: File get() = env("XDG_DATA_HOME")?.let(::File) ?: (home / ".local" / "share")

    val appLocalDataLocationFile: File
        get() = when {
            // On Windows the app data folder is LOCALAPPDATA\devtools, on macOS
            // ~/Library/Application Support/devtools, and elsewhere the XDG data folder plus
            // devtools.
            OS.isWindows -> File(localAppData) / APP_FOLDER
            OS.isMac -> home / "Library" / "Application Support" / APP_FOLDER
            else -> xdgDataHome / APP_FOLDER
        }

    val appLocalDataLocation: String get() = appLocalDataLocationFile.path

    val localAppData: String get() = env("LOCALAPPDATA") ?: (home / "AppData" / "Local").path

    /**
     * When APPDATA is unset or blank, AppData\Roaming under the home folder is used.
     */
    val appRoamingDataLocationFile: File get() = env("APPDATA")?.let(::File) ?: (home / "AppData" / "Roaming")

    val configLocationFile: File
        get() = when {
            OS.isWindows -> appRoamingDataLocationFile
            OS.isMac -> home / "Library" / "Application Support"
            else -> env("XDG_CONFIG_HOME")?.let(::File) ?: (home / ".config")
        }

    val applicationsLocationFile: File
        get() = when {
            OS.isWindows -> appRoamingDataLocationFile / "Microsoft" / "Windows" / "Start Menu" / "Programs"
            OS.isMac -> home / "Applications"
            else -> xdgDataHome / "applications"
        }

    /** The `applications` folders of the XDG data dirs. */
    val applicationDirs: List<File>
        get() = (env("XDG_DATA_DIRS") ?: "/usr/local/share:/usr/share").split(File.pathSeparator)
            .filter { it.isNotEmpty() }.map { File(it) / "applications" }

    val desktopLocation: File get() = home / "Desktop"

    /** The app's own executable. */
    val applicationFile: File get() = OS.applicationExecutable

    /** The app's own install folder: on macOS the `.app` bundle that holds the running executable. */
    val applicationDir: File get() = System.getProperty("app.dir")?.let(::File)
        ?: generateSequence(applicationFile.absoluteFile) { it.parentFile }.firstOrNull { OS.isMac && it.name.endsWith(".app") }
        ?: applicationFile.absoluteFile.parentFile

    /** Looks [name] up in the `PATH`. */
    fun findExecutable(name: String): File? {
        // PATH folders are searched in order, and on Windows each folder tries the bare name, then
        // .exe, .cmd and .bat; an unset PATH gives null.
        val suffixes = if (OS.isWindows) listOf("", ".exe", ".cmd", ".bat") else listOf("")
        return (System.getenv("PATH") ?: "").split(File.pathSeparator).filter { it.isNotEmpty() }
            .flatMap { dir -> suffixes.map { File(dir, name + it) } }
            .firstOrNull { it.isFile && it.canExecute() }
    }
}
