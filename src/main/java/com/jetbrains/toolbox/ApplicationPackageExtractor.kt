package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

class ApplicationPackageExtractor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {
    private val myNativeTargetDir: String = targetDir.canonicalPath
    private val myNativeSourcePath: String = sourceFile.canonicalPath

    fun extract() {
        Logger.debug(strings[2] + myNativeSourcePath + strings[38] + myNativeTargetDir)

        if (!targetDir.exists()) {
            errorResult(strings[37] + myNativeTargetDir + strings[1])
        }

        if (!sourceFile.exists()) {
            errorResult(strings[42] + sourceFile.name + strings[60])
        }

        when (val type = item.`package`.type) {
            ApplicationPackageType.Copy            -> copyExecutable_execute()
            ApplicationPackageType.Dmg             -> dmg_execute()
            ApplicationPackageType.TarGz           -> targz_execute()
            ApplicationPackageType.Zip             -> zip_execute()
            ApplicationPackageType.Nsis            -> nsis_extract_execute()
            ApplicationPackageType.AppImage             -> {
                val executable = copyExecutable_execute()
                val file = File(executable)
                if (!file.setExecutable(true, true)) {
                    errorResult(strings[39] + file.name)
                }
                val renamedFile = File(file.parent, item.`package`.command)
                if (!file.renameTo(renamedFile)) {
                    errorResult(strings[13] + file.name + strings[23] + renamedFile)
                }
            }
            ApplicationPackageType.Run             -> copyExecutable_execute()
            else                          -> errorResult(strings[68] + type)
        }
    }

    fun executeProcess(path: File, arguments: List<String>) {
        Processes.executeProcessAndWait(path, arguments)
    }

    fun stripDirectories() {
        // each pass lifts the contents of subdirectories one level up
        val stripDir = item.`package`.stripDirectories
        if (stripDir > 0) {
            for (idx in 0 until stripDir) {
                val directoryEntries: Array<out File> = targetDir.listFiles() ?: return
                for (s in directoryEntries) {
                    if (!s.isDirectory) {
                        moveFile(s, targetDir)
                        continue
                    }

                    val entries: Array<out File> = s.listFiles() ?: return
                    for (entry in entries) {
                        moveFile(entry, targetDir / entry.name)
                    }

                    if (!s.deleteRecursively()) {
                        Logger.error(strings[5] + s)
                    }
                }
            }
        }
    }

    fun dmg_execute() {
        if (!OS.isMac) {
            errorResult(strings[8])
        }
        val hdiUtil = StandardPaths.findExecutable(strings[51]) ?: File(strings[27])
        val mountDir = Files.createTempDirectory(strings[29]).toFile()
        try {
            Logger.info(strings[62] + mountDir.canonicalPath)
            try {
                dmg_unmount(hdiUtil, mountDir)
            } catch (e: Throwable) {
                // ignore the error and hope for the best
            }
            val context = strings[10]
            try {
                executeProcess(hdiUtil, listOf(strings[47], strings[9], strings[12], strings[3], strings[56], strings[6], strings[65], mountDir.canonicalPath, myNativeSourcePath))
            } catch (e: Throwable) {
                errorResult(context + strings[53] + e.message, e)
            }
            dmg_executeWithMount(mountDir)
        } finally {
            dmg_unmount(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    fun dmg_executeWithMount(mountedDir: File) {
        val appDir = getMacAppUnderDirectory(mountedDir)
        val copyTool = StandardPaths.findExecutable(strings[34]) ?: File(strings[50])
        val context = strings[4]
        try {
            executeProcess(copyTool, listOf(strings[22], appDir.absolutePath, myNativeTargetDir))
        } catch (e: Throwable) {
            errorResult(context + strings[70] + e.message, e)
        }
    }

    fun dmg_unmount(hdiUtil: File, dir: File) {
        executeProcess(hdiUtil, listOf(strings[36], strings[54], dir.canonicalPath))
    }

    fun locate_7z_win32(): File {
        val sevenZip = File(StandardPaths.applicationDir, strings[30])
        if (sevenZip.exists())
            return sevenZip
        val installedSevenZip = File(System.getProperty(strings[64]), strings[21])
        if (installedSevenZip.exists())
            return installedSevenZip
        errorResult(strings[14])
    }

    fun targz_execute() {
        if (OS.isWindows) targz_execute_win32() else targz_execute_unix()
    }

    fun targz_execute_win32() {
        val sevenZip = locate_7z_win32()
        // unpacked in two passes: into a temporary directory first, then its single entry into the target directory
        val tempDir = Files.createTempDirectory(strings[43]).toFile()
        try {
            executeProcess(sevenZip, listOf("", strings[57], strings[33] + tempDir.canonicalPath, myNativeSourcePath))
            val list = tempDir.list()
            if (list.size != 1) {
                errorResult(strings[61] + tempDir.list()?.joinToString(strings[52]))
            }
            executeProcess(sevenZip, listOf("", strings[57], strings[33] + myNativeTargetDir, (tempDir / list.first()).absolutePath))
        } finally {
            tempDir.deleteRecursively()
        }
    }

    fun targz_execute_unix() {
        var tarArgs: List<String> = listOf(strings[35], myNativeSourcePath, strings[71], myNativeTargetDir)
        val stripDir = item.`package`.stripDirectories
        if (stripDir > 0) {
            tarArgs = tarArgs + (strings[32] + stripDir)
        }
        val extractor = StandardPaths.findExecutable(strings[25])!!
        executeProcess(extractor, tarArgs)
    }

    fun zip_execute() {
        if (OS.isWindows) {
            sevenzip_execute_win32()
        }
        else {
            zip_execute_unix()
        }
        stripDirectories()
    }

    fun sevenzip_execute_win32() {
        val sevenZip = locate_7z_win32()
        executeProcess(sevenZip, listOf("", strings[48], strings[16] + myNativeTargetDir, myNativeSourcePath))
    }

    fun zip_execute_unix() {
        val arguments = listOf(myNativeSourcePath, strings[49], myNativeTargetDir)
        if (OS.isLinux) {
            val bundledExtractor = File(StandardPaths.applicationDir, strings[55])
            if (bundledExtractor.exists()) {
                executeProcess(bundledExtractor, arguments)
                return
            }
        }
        val extractor = StandardPaths.findExecutable(strings[0])!!
        executeProcess(extractor, arguments)
    }

    fun nsis_extract_execute() {
        if (!OS.isWindows) {
            errorResult(strings[41])
        }
        sevenzip_execute_win32()

        // remove the leftover directory produced by the installer extraction
        val leftoverDir = targetDir / strings[24]
        if (leftoverDir.exists()) {
            removeDirectoryRecursive(leftoverDir)
        }
        stripDirectories()
    }

    fun copyExecutable_execute(): String {
        val suffix = if (OS.isWindows) strings[40] else ""
        val targetFile = targetDir / "${item.applicationType}-${item.build}${suffix}"
        Logger.debug(strings[59] + targetFile)
        try {
            sourceFile.copyTo(targetFile)
        } catch (e: Throwable) {
            errorResult(strings[26] + targetFile)
        }
        return targetFile.absolutePath
    }

    private companion object {
        private val strings: Array<String>

        init {
            val result = arrayOfNulls<String>(72)
            var count = unpack("", 5, 62, result, 0)
            count = unpack("", 2, 34, result, count)
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        // each chunk's length is stored in the character preceding it; the first chunk's length is given
        private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                target[index++] = decode(key, toKeyedChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return index
                length = blob[pos].code
                pos++
            }
        }

        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 71
                    1 -> 67
                    2 -> 47
                    3 -> 63
                    4 -> 118
                    5 -> 103
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
