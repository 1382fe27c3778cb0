/*
 * Produces a patched build in a separate target folder and only reads the base build. execute
 * copies the base, lets each handler prune the copy, then replays the patch zips in list order,
 * each one writing over the result of the one before. Every path a patch names is checked to lie
 * inside the target folder before it is written or deleted. The companion's checks tell callers
 * whether a base build and a patch qualify.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Turns the base build into the next one: copies the base build to [targetDir], lets the handlers clean the copy,
 * then applies the patches in order (each a zip whose entries are written over the copy, with one entry listing the
 * paths to delete).
 */
class ApplicationPackagePatcher(
    private val baseItem: LocalFeedItem,
    private val patches: List<Pair<RemotePatchItem, File>>,
    private val targetDir: File,
    private val handlers: List<ApplicationHandler>,
) {
    fun execute() {
        val baseDir = File(baseItem.installDir)
        if (!baseDir.isDirectory) errorResult("Base build not found: $baseDir")
        // walkTopDown visits a folder before its contents, so every folder exists before its files
        // are copied in. The base root itself maps to targetDir.
        baseDir.walkTopDown().forEach { source ->
            val target = File(targetDir, source.relativeTo(baseDir).path)
            if (source.isDirectory) target.mkdirs()
            else Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        }
        // The handlers need only the folder, so a small object wraps targetDir.
        val copy = object : LiteLocalFeedItem { override val applicationDir: File = targetDir }
        handlers.forEach { it.cleanupBaseImageBeforePatch(copy) }
        for ((patch, file) in patches) {
            Logger.info("Applying patch $patch")
            apply(file)
        }
    }

    private fun apply(patchFile: File) {
        val root = targetDir.canonicalFile
        // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside root
        // and fails. Root itself also fails, because only paths under root plus a separator pass.
        fun resolve(path: String): File = File(root, path).canonicalFile.also {
            if (!it.path.startsWith(root.path + File.separator)) errorResult("Patch path outside the build: $path")
        }
        ZipFile(patchFile).use { zip ->
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                // The deletions take effect at the point where their entry comes in the zip order,
                // between the writes around it.
                if (entry.name == DELETIONS_ENTRY) {
                    zip.getInputStream(entry).reader().readLines().filter { it.isNotBlank() }.forEach { path ->
                        val file = resolve(path)
                        if (file.exists() && !file.deleteRecursively()) errorResult("Cannot delete $file")
                    }
                    continue
                }
                val target = resolve(entry.name)
                // Read before the write, because copying from a stream replaces the file, and the
                // bit is restored afterwards. A file that did not exist before stays
                // non-executable.
                val executable = target.canExecute()
                target.parentFile.mkdirs()
                zip.getInputStream(entry).use { Files.copy(it, target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                if (executable) target.setExecutable(true)
            }
        }
    }

    companion object {
        /** The patch entry that lists the paths to delete from the base build, one a line. */
        const val DELETIONS_ENTRY = "patch-deletions.txt"

        /** A build can be the base of a patch when it was installed here and its folder is on disk. */
        fun isValidBaseItem(item: LocalFeedItem): Boolean =
            !item.isDetected && item.isValid() && File(item.installDir).isDirectory

        fun isValidPatchItem(item: RemotePatchItem): Boolean = item.isValid()
    }
}
