/*
 * Creates missing parent folders and replaces an existing target file.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Copies one file, keeping its attributes; onto an existing folder it copies into that folder. */
fun copyFile(from: File, to: File) {
    // Copying a.txt to an existing folder named out gives out/a.txt. Otherwise "to" is the exact
    // target.
    val target = if (to.isDirectory) File(to, from.name) else to
    target.parentFile?.mkdirs()
    Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
}
