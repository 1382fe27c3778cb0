package com.jetbrains.toolbox

import java.io.File
import java.io.IOException

private val RESTRICTED_FILENAME_CHARS = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")
private const val MAX_FILENAME_LENGTH = 100

/** A bare file name: not empty, no folder separators, no chars the file systems refuse, not `.` or `..`. */
fun isAllowedFilename(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && !RESTRICTED_FILENAME_CHARS.containsMatchIn(name) &&
        name.length <= MAX_FILENAME_LENGTH

@JvmName("isAllowedFilenameExt")
fun String.isAllowedFilename(): Boolean = isAllowedFilename(this)

/** A text made fit for a file name: restricted chars dropped, trimmed, cut to the longest name allowed. */
fun replaceRestrictedCharsAndTruncate(name: String): String =
    name.replace(RESTRICTED_FILENAME_CHARS, "").trim().take(MAX_FILENAME_LENGTH).trim()

/** The file a relative path names under [root]; throws when the path leads out of it. */
fun getPathUnderRootDirectory(root: File, relative: String): File {
    val rootPath = root.canonicalFile.toPath()
    val path = rootPath.resolve(relative).normalize()
    if (!path.startsWith(rootPath)) throw IOException("$relative is outside of $root")
    return path.toFile()
}

@JvmName("getPathUnderRootDirectoryExt")
fun File.getPathUnderRootDirectory(relative: String): File = getPathUnderRootDirectory(this, relative)

/** Deletes a folder with its content; throws when something stays. */
fun removeDirectoryRecursive(dir: File) {
    if (!dir.deleteRecursively()) throw IOException("Cannot delete $dir")
}

@JvmName("removeDirectoryRecursiveExt")
fun File.removeDirectoryRecursive() = removeDirectoryRecursive(this)

/** Copies a file or folder with its content; throws on failure. */
fun copyRecursively(from: File, to: File) {
    if (!from.copyRecursively(to, overwrite = true)) throw IOException("Cannot copy $from to $to")
}

/** Moves a file or folder; a folder that cannot be renamed is copied and the source deleted when [copyIfNeeded]. */
fun moveFile(from: File, to: File, copyIfNeeded: Boolean = true) {
    if (from.renameTo(to)) return
    if (!copyIfNeeded) throw IOException("Cannot move $from to $to")
    copyRecursively(from, to)
    removeDirectoryRecursive(from)
}
