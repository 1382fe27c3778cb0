/*
 * Shared file helpers: SHA digests, hex text, URL file names, and moving, deleting, copying and
 * sizing folders. The digests are module-wide values delegated to CloningMessageDigest. Each
 * helper stands alone, and the ones that change the disk throw rather than return a flag.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")
val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

/**
 * Each byte becomes two lowercase hex digits with the sign ignored, so byte -1 gives "ff" and a
 * 32-byte digest gives 64 chars.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** The last path segment of a URL, without its query. */
fun filenameFromUrl(url: String): String = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

/** Moves a file or folder; onto an existing folder it moves into it, onto its own place it does nothing. Throws on failure. */
fun moveFile(from: File, to: File, replaceExisting: Boolean = true) {
    // Moving onto a folder keeps the source name: moving a/b.txt to dir gives dir/b.txt.
    val target = if (to.isDirectory) to / from.name else to
    if (from.canonicalFile == target.canonicalFile) return
    // Parents are created first, since Files.move does not create missing folders.
    target.parentFile?.mkdirs()
    // Without REPLACE_EXISTING, Files.move throws when the target already exists.
    if (replaceExisting) Files.move(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    else Files.move(from.toPath(), target.toPath())
}

/** Deletes a folder tree; throws when something is left. */
fun removeDirectoryRecursive(dir: File) {
    // A missing folder counts as already removed.
    if (!dir.exists()) return
    if (!dir.deleteRecursively()) throw IOException("Cannot delete $dir")
}

/** Copies a folder tree; throws on failure. */
fun copyRecursively(from: File, to: File) {
    from.copyRecursively(to, overwrite = true)
}

/** Total size in bytes of the files under the folder, 0 when it does not exist. */
fun getDirectorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

fun humanFileSize(size: Long, fractionDigits: Int = 2): String = com.jetbrains.toolbox.util.FileUtil.formatFileSize(size, fractionDigits)
