/*
 * Path helpers built on the / operator: the logs folder, its age-based cleanup, and a relative
 * path resolved so that it stays inside a root.
 */
package com.jetbrains.toolbox

import java.io.File

operator fun File.div(child: String): File = File(this, child)

/** The app's logs folder. */
val logsDirectory: File get() = StandardPaths.appLocalDataLocationFile / "logs"

private const val LOGS_KEPT_DAYS = 14L

/** Deletes log files and log backups older than two weeks. */
fun cleanupLogsFolder(dir: java.nio.file.Path) {
    // The cut-off is in epoch millis. Files last changed more than 14 days ago are deleted,
    // folders stay, and failed deletes are ignored.
    val limit = System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(LOGS_KEPT_DAYS)
    dir.toFile().listFiles()?.filter { it.isFile && it.lastModified() < limit }?.forEach { it.delete() }
}

/** [relative] resolved under [root]; fails when it leads out of [root]. */
fun getPathUnderRootDirectory(root: File, relative: String): File {
    val path = File(root, relative).canonicalFile
    // Both sides are canonical, so `..` and links are resolved before the prefix test: root /a
    // with "../b" gives /b and fails. Path.startsWith compares whole segments, so /ab is not under
    // /a.
    if (!path.toPath().startsWith(root.canonicalFile.toPath())) errorResult("Path $relative is outside of $root")
    return path
}
