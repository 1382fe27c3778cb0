/*
 * Unpacks a downloaded package file into a target directory, choosing the method from the feed
 * item's package type. extract first checks that both paths exist, then hands off to a routine for
 * that format. Most routines build an argument list and run an external tool through
 * executeProcess. Zip and installer extractions are then flattened by stripDirectories, which
 * takes its depth from the same package description. Failures go through errorResult, which never
 * returns normally: locate_7z_win32 compiles while ending on it with no return. All literal text
 * comes from the strings table, which the companion's init fills once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

class ApplicationPackageExtractor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {
    /**
     * Both canonical paths are resolved when the object is built, so an IOException from path
     * resolution surfaces at construction rather than inside extract. Every tool receives these
     * resolved forms.
     */
    private val myNativeTargetDir: String = targetDir.canonicalPath
    private val myNativeSourcePath: String = sourceFile.canonicalPath

    fun extract() {
        Logger.debug(strings[2] + myNativeSourcePath + strings[38] + myNativeTargetDir)

        // Neither check continues past errorResult, so no extraction routine runs unless both the
        // target directory and the source file exist.
        if (!targetDir.exists()) {
            errorResult(strings[37] + myNativeTargetDir + strings[1])
        }

        if (!sourceFile.exists()) {
            errorResult(strings[42] + sourceFile.name + strings[60])
        }

        // Copy and Run only place the file, Dmg refuses to run off macOS, and Nsis refuses to run
        // off Windows.
        when (val type = item.`package`.type) {
            ApplicationPackageType.Copy            -> copyExecutable_execute()
            ApplicationPackageType.Dmg             -> dmg_execute()
            ApplicationPackageType.TarGz           -> targz_execute()
            ApplicationPackageType.Zip             -> zip_execute()
            ApplicationPackageType.Nsis            -> nsis_extract_execute()
            ApplicationPackageType.AppImage             -> {
                // The copy returns an absolute path such as targetDir/X-1.2 for applicationType X
                // and build 1.2. That file is made executable for its owner only, then renamed in
                // the same directory to the package command.
                val file = File(copyExecutable_execute())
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

    /**
     * Every external tool in this class is started through this one method, with no extra handling
     * of its own.
     */
    fun executeProcess(path: File, arguments: List<String>) {
        Processes.executeProcessAndWait(path, arguments)
    }

    fun stripDirectories() {
        // each pass lifts the contents of subdirectories one level up
        val stripDir = item.`package`.stripDirectories
        // Each pass handles one nesting level. With stripDirectories = 2, targetDir/a/b/file ends
        // as targetDir/file. A null directory listing ends the whole method, not just the current
        // pass.
        if (stripDir > 0) {
            for (idx in 0 until stripDir) {
                val directoryEntries: Array<out File> = targetDir.listFiles() ?: return
                for (child in directoryEntries) {
                    if (!child.isDirectory) {
                        moveFile(child, targetDir)
                        continue
                    }

                    val entries: Array<out File> = child.listFiles() ?: return
                    for (entry in entries) {
                        moveFile(entry, targetDir / entry.name)
                    }

                    // A directory that cannot be removed is only logged, so extraction continues
                    // and the directory may be left behind.
                    if (!child.deleteRecursively()) {
                        Logger.error(strings[5] + child)
                    }
                }
            }
        }
    }

    fun dmg_execute() {
        if (!OS.isMac) {
            errorResult(strings[8])
        }
        // The tool is looked up on the search path first, with a fixed path as the fallback.
        val hdiUtil = StandardPaths.findExecutable(strings[51]) ?: File(strings[27])
        val mountDir = Files.createTempDirectory(strings[29]).toFile()
        try {
            Logger.info(strings[62] + mountDir.canonicalPath)
            // A stale mount at this location is detached first. Its failure is ignored because
            // usually nothing is mounted yet.
            try {
                dmg_unmount(hdiUtil, mountDir)
            } catch (e: Throwable) {
                // ignore the error and hope for the best
            }
            val context = strings[10]
            try {
                // Mounts the image at mountDir. Any failure is rethrown through errorResult with a
                // context prefix, the message and the original cause.
                executeProcess(hdiUtil, listOf(strings[47], strings[9], strings[12], strings[3], strings[56], strings[6], strings[65], mountDir.canonicalPath, myNativeSourcePath))
            } catch (e: Throwable) {
                errorResult(context + strings[53] + e.message, e)
            }
            // Runs only after the mount succeeded, because errorResult above never returns.
            dmg_executeWithMount(mountDir)
        } finally {
            // Unmounting and deleting the temporary mount point happen even if copying failed. An
            // exception from this unmount propagates out of the finally block.
            dmg_unmount(hdiUtil, mountDir)
            mountDir.delete()
        }
    }

    fun dmg_executeWithMount(mountedDir: File) {
        // The application directory found under the mounted image is copied whole into the target
        // directory with a second external tool.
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
        // A copy shipped beside the application wins; otherwise a location under a directory read
        // from a system property is tried.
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
            // The first pass extracts into a temporary directory, which must then hold exactly one
            // entry. For example, one entry passes, while zero or two entries fail with their
            // names joined into the message. The second pass extracts that single entry into the
            // target.
            executeProcess(sevenZip, listOf("x", strings[57], strings[33] + tempDir.canonicalPath, myNativeSourcePath))
            val list = tempDir.list()
            if (list.size != 1) {
                errorResult(strings[61] + tempDir.list()?.joinToString(strings[52]))
            }
            executeProcess(sevenZip, listOf("x", strings[57], strings[33] + myNativeTargetDir, (tempDir / list.first()).absolutePath))
        } finally {
            // The temporary directory is removed whether or not either pass succeeded.
            tempDir.deleteRecursively()
        }
    }

    fun targz_execute_unix() {
        var tarArgs: List<String> = listOf(strings[35], myNativeSourcePath, strings[71], myNativeTargetDir)
        val stripDir = item.`package`.stripDirectories
        if (stripDir > 0) {
            // On Unix the strip depth goes to the tool itself as an option, for example the prefix
            // followed by "2". Neither path of targz_execute calls stripDirectories.
            tarArgs = tarArgs + (strings[32] + stripDir)
        }
        // If the tool is not found, the !! throws a NullPointerException instead of going through
        // errorResult.
        executeProcess(StandardPaths.findExecutable(strings[25])!!, tarArgs)
    }

    fun zip_execute() {
        if (OS.isWindows) {
            sevenzip_execute_win32()
        }
        else {
            zip_execute_unix()
        }
        // Flattening runs after extraction on every platform, because the zip tools here are given
        // no strip option.
        stripDirectories()
    }

    fun sevenzip_execute_win32() {
        val sevenZip = locate_7z_win32()
        executeProcess(sevenZip, listOf("x", strings[48], strings[16] + myNativeTargetDir, myNativeSourcePath))
    }

    fun zip_execute_unix() {
        val arguments = listOf(myNativeSourcePath, strings[49], myNativeTargetDir)
        // On Linux a bundled extractor next to the application takes precedence when present. It
        // receives the same arguments as the system tool.
        if (OS.isLinux) {
            val bundledExtractor = File(StandardPaths.applicationDir, strings[55])
            if (bundledExtractor.exists()) {
                executeProcess(bundledExtractor, arguments)
                return
            }
        }
        executeProcess(StandardPaths.findExecutable(strings[0])!!, arguments)
    }

    fun nsis_extract_execute() {
        if (!OS.isWindows) {
            errorResult(strings[41])
        }
        // The installer is unpacked with the same 7-Zip extraction as a zip. The directory named
        // by strings[24] is then removed before flattening.
        sevenzip_execute_win32()

        // remove the leftover directory produced by the installer extraction
        val leftoverDir = targetDir / strings[24]
        if (leftoverDir.exists()) {
            removeDirectoryRecursive(leftoverDir)
        }
        stripDirectories()
    }

    fun copyExecutable_execute(): String {
        // The name is built from applicationType and build, plus a suffix on Windows only.
        val suffix = if (OS.isWindows) strings[40] else ""
        val targetFile = targetDir / "${item.applicationType}-${item.build}${suffix}"
        Logger.debug(strings[59] + targetFile)
        try {
            // copyTo without overwrite throws if the target already exists. That failure, like any
            // other, is reported with the target path but without the original exception.
            sourceFile.copyTo(targetFile)
        } catch (e: Throwable) {
            errorResult(strings[26] + targetFile)
        }
        return targetFile.absolutePath
    }

    private companion object {
        private val strings: Array<String>

        init {
            // Seventy-two slots are filled by two blobs in order. The second unpack starts writing
            // at the index returned by the first.
            val result = arrayOfNulls<String>(72)
            var count = unpack("\u000c\u0013kh8\u000fY\u0019~d;y6\u0016\u00091d00+\u000d\u000a,\u0013a`+21\u0017\u001a1\u0009T\u0013~c:6/\u000a\u0018':\u001c\u007fo'-x\u001a\u0012axh-0\u001c]pq8y>\u000b\u0012|!<1=Y\u0019xr#y1\u0014\u001cvd\u0015:\u001c\u007fo'-x\u001d\u0018}d<<x\u001f\u0012}e-+x\u000bT\u0013~`=-7\u0016\u000dto\u000b,\u0013a`+2x\u0017\u0012ed*=\u0014bjh05\u0018\u001atrh:9\u0017]~o\$ x\u001b\u00181h&*,\u0018\u0011}d,y7\u0017]|`+\u0016\u000b\u0009T\u0013~w-+1\u001f\u0004\u001b:\u001c\u007fo'-x\u0014\u0012do<y,\u0011\u00181e!*3Y\u0014|`/<\u000b,\u0013a`+2x\u0010\u0013wn\u0009T\u000ft`,66\u0015\u0004\u000e:\u001c\u007fo'-x\u000b\u0018\u007f`%<x\u000fNPKh8y6\u0016\u00091g',6\u001d\u000b,\u0013a`+2x\u000a\u0009tq", 5, 62, result, 0)
            count = unpack("H\u000e\u000c0\u000f}|7.d\u0016\u0015li1\u000b0\u000f}|7.d\u0015\u0000\u007fi\u000b0\u000f}|7.d\u000c\u0015hp\u000d0\u000f}|7.d\u0001\u0004y|=)\u000cRLWt\$\u0019s\u001fOhe1\u0006HL\u007fn&&\u0004E\u0015b=\u000bA1AH\u0013\u000c\u000a6%DO\u0003\u0011\u0000\u007f\u000f&\u0000cs;1d\u0006\u000e}dt1+E\u0010J\u0014~o{'-\u000bNey=00\u000c\u000d\u000c0\u000f}|7.d\u0000\u0019yo5\u0009\u0001\u000cj09*1\u000b\u0015\u000c\u0011\u000ebq'\u0019s\u001fOhe1\u000b0\u000f}|7.d\u0008\u000e\u007fx\u0013HL~i&,4H\u0002bp\$**\u0000\u000fyni\u0002H\u000e\u0005\u0001\u0008yi;\u0004H\u0019w{\u0006\u0001\u0004y|7-\u00111\u0000\u007fz11d\u0001\u0008\u007fx71+\u0017\u0018-\u0004E\u0015b=\u0018&\u0000cs;1d\u0008\u0000fxt <\u0000\u0002xi5'(\u0000[-\u0004K\u0004ux7,\u000f~i5)(\u0000\u0013~=;#d\u0011\u0009dnt1=\u0015\u0004-~5+d\u000a\u000fadt'!E\u0014cm5&/\u0000\u0005-r:e\u0013\u000c\u000fir#6\u000d5\u0000nv5\"!E\u0007dq1e\u0005\u0011\u0000\u007fz.\u000b0\u000f}|7.d\u0017\u0004~i\u000c0\u000f}|7.d\u0015\u0008h~1\u000b0\u000f}|7.d\u0010\u000fdi\u0006\u0004\u0015y|7-\u0002H\u0018\u0002H\u0005\u000eJ\u0014~o{'-\u000bNit 1+\u0007\u000d\u0005dh ,(\u0002IA\u0002_A\u0006H\u0007bo7 \u000b\u0011\u000ebq'j1\u000b\u001bdm\u0006H\u0010xt11\u0002H\u0018\u000c0\u000f}|7.d\u0016\u0011lo1\u0017&\u000e}d=+#E\u0015ext5%\u0006\u000alz1e0\u000aA\u000bE\u0008~=9,7\u0016\u0008cz3 \u0019}x71!\u0001Abs1e!\u000b\u0015\u007fdt,*E\u0015ext0*\u0015\u0000nv1!d\u0004\u0013nu=3!IAkr!+ _A\u000d(\u000exs e4\u000a\u0008cine\u000c0\u000f}|7.d\u000a\u0015ex&\u000c5\u0013bz&\$)#\u0008ax'\u000bH\u000cbh:14\u000a\u0008ci\u000b0\u000f}|7.d\u0011\u0000dq\u000b0\u000f}|7.d\u0016\u0015bm\u00160\u000ffs;2*E\u0011l~?\$#\u0000Ayd\$ ~E\u000b0\u000f}|7.d\u0009\u0000~i\u0002_A\u0002H\"", 2, 34, result, count)
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        // each chunk's length is stored in the character preceding it; the first chunk's length is given
        private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // The first chunk spans firstLength characters. After each chunk, the next character's
            // code gives the next chunk's length; for example, a code of 12 means the next 12
            // characters form the next string. The return value is the next free slot in target.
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
                // Single-character chunks get an extra xor with 0x66 before decoding. Longer
                // chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions, and each character is xored with key xor
                // mask. For example, key 5 at position 0 gives 5 xor 71 = 66.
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
            // Interning makes equal decoded strings share one instance with other interned
            // strings.
            return String(chars).intern()
        }
    }
}
