/*
 * Keeps one Linux desktop entry per installed tool channel in step with the tool's lifecycle
 * events. Install and refresh both end in createDesktopEntry, which records the entry's path
 * through storeItemHelperPath before writing the file. Uninstall and refresh look that recorded
 * path up again with retrieveItemHelperPath to delete it. Every write or delete is followed by
 * updateIconCache so that desktop menus pick up the change. The companion's writeDesktopFile and
 * updateIconCache use no instance state, so other code can call them directly.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

/** The desktop entries of the installed tools on Linux: one `.desktop` file each in [applicationsDir]. */
class OSLinksLinux(private val applicationsDir: String, channelSettings: ChannelSettingsManagerBase) : OSLinks(channelSettings) {
  override val name: String
    get() = "Desktop entries"

  override suspend fun onApplicationInstalled(item: LocalFeedItem) {
    createDesktopEntry(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
    // A change takes the refresh route, so the entry is rewritten and any file it had under
    // another path is removed.
    onApplicationRefresh(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    val path = retrieveItemHelperPath(item)
    if (File(path).delete()) Logger.debug("Desktop entry removed: $path")
    updateIconCache()
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem) {
    val oldPath = retrieveItemHelperPath(item)
    // The recorded path differs from the one computed now only when an earlier name was built
    // differently; that stale file is deleted so one channel never shows two entries.
    if (oldPath != getItemHelperPathImpl(item, getItemLinkName(item))) File(oldPath).delete()
    createDesktopEntry(item)
  }

  /** One file per channel, so a rename or an update rewrites the same entry. */
  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // baseName is not used: the name comes from the application type and channel id alone, e.g.
    // type "my ide" and channel "7" give devtools-my_ide-7.desktop, provided
    // replaceRestrictedCharsAndTruncate leaves those characters as they are.
    val fileName = replaceRestrictedCharsAndTruncate("$ENTRY_PREFIX-${item.feedItem.applicationType}-${item.channelId}")
      .replace(' ', '_')
    return File(applicationsDir, "$fileName$DESKTOP_SUFFIX").path
  }

  private fun createDesktopEntry(item: LocalFeedItem) {
    val command = item.feedItem.`package`.command
    // A tool without a launch command gets no entry, and no path is stored for it.
    if (command.isEmpty()) return
    val executable = try {
      getPathUnderRootDirectory(File(item.installDir), command)
    } catch (e: Throwable) {
      Logger.error(e)
      return
    }
    val path = storeItemHelperPath(item)
    val displayName = getCustomName(item).ifEmpty { item.feedItem.presentableFullNameAndVersion }
    // The Exec value later passes through escape, so each backslash that quoteExec adds is doubled
    // in the file; %u lets the desktop hand one URL or file to the tool.
    writeDesktopFile(path, linkedMapOf(
      "Type" to "Application",
      "Name" to displayName,
      "Exec" to "${quoteExec(executable.absolutePath)} %u",
      "Icon" to findIcon(File(item.installDir), executable),
      "Terminal" to "false",
      "Categories" to "Development;IDE;",
      "StartupWMClass" to item.feedItem.applicationType,
    ), emptyMap())
    Logger.debug("Desktop entry written: $path")
    updateIconCache()
  }

  /** A tool's own icon next to its launcher or in its `bin` folder, else the app's. */
  private fun findIcon(installDir: File, executable: File): String =
    sequenceOf(executable.parentFile, File(installDir, "bin"), installDir)
      .flatMap { dir -> dir.listFiles { f -> f.isFile && (f.extension == "svg" || f.extension == "png") }.orEmpty().sorted().asSequence() }
      .firstOrNull()?.absolutePath ?: iconFilename

  companion object {
    private const val ENTRY_PREFIX = "devtools"
    private const val DESKTOP_SUFFIX = ".desktop"

    /** Absolute path of the app's icon installed under the app data. */
    val iconFilename: String
      get() = (StandardPaths.appLocalDataLocationFile / "icon.png").path

    /** Writes a `[Desktop Entry]`: the entries of [translations], then those of [extraActions], one `key=value` a line. */
    fun writeDesktopFile(path: String, translations: Map<String, String>, extraActions: Map<String, String>) {
      val text = buildString {
        append("[Desktop Entry]\n")
        // `+` keeps the order of translations; a key that is also in extraActions keeps its first
        // position but takes the extraActions value.
        for ((key, value) in translations + extraActions) append(key).append('=').append(escape(value)).append('\n')
      }
      val file = File(path)
      file.parentFile?.mkdirs()
      // The text goes to a .tmp file beside the target and is renamed over it, so the folder
      // rarely shows a half-written entry; if the rename fails, the target is written directly and
      // the stage file removed.
      val stage = File("$path.tmp")
      stage.writeText(text)
      stage.setExecutable(true, true)
      if (!stage.renameTo(file)) {
        file.writeText(text)
        stage.delete()
      }
      file.setExecutable(true, true)
    }

    /** Tells the desktop that the entries and icons changed, where it has a tool for it. */
    fun updateIconCache() {
      val applications = StandardPaths.applicationsLocationFile
      for ((tool, args) in listOf(
        "update-desktop-database" to listOf(applications.path),
        "xdg-desktop-menu" to listOf("forceupdate"),
      )) {
        // Tools missing from PATH are skipped, and a failed run or a non-zero exit is only logged,
        // so the second tool still runs after the first fails.
        val executable = StandardPaths.findExecutable(tool) ?: continue
        runCatching { Processes.executeProcessAndWait(executable, args) }.onFailure { Logger.debug("$tool failed: ${it.message}") }
      }
    }

    /**
     * Backslashes are doubled before newlines become \n; in the other order the backslash of each
     * new \n would be doubled too. Example: a\b, a line break, c becomes a\\b\nc.
     */
    private fun escape(value: String) = value.replace("\\", "\\\\").replace("\n", "\\n")

    /**
     * A path with a space, quote, backslash, dollar or backquote is put in double quotes, with
     * each of the last four escaped by a backslash: /opt/my app/run becomes "/opt/my app/run" and
     * /opt/a$b becomes "/opt/a\$b". Plain paths pass unchanged.
     */
    private fun quoteExec(path: String) =
      if (path.any { it == ' ' || it == '"' || it == '\\' || it == '$' || it == '`' }) "\"" + path.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\""
      else path
  }
}
