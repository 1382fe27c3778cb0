/*
 * Builds the text of a shell launcher script for an installed item, choosing the Windows, Linux or
 * macOS builder from the OS flags. Each builder resolves the item's executable and reports a
 * missing or unusable target through errorResult. It then joins fixed fragments from the strings
 * table around a timestamped comment and the executable path. The table is filled once in the init
 * block, and every builder reads it by fixed index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

object OSShellLaunchersGenerator {

    /**
     * Read only by fixed index in the builders below, so the order in which entries are decoded
     * must stay stable.
     */
    private val strings: Array<String>

    // The string table is stored XOR-encoded in chunks and decoded once when the object is loaded.
    init {
        // Sized for 29 entries from both blobs together; the unchecked cast at the end relies on
        // every slot having been filled.
        val decoded = arrayOfNulls<String>(29)
        var index = 0
        var blob = "@<f,39\u0005K4\u007f&.a\u0005K4\u007f&.\u000b\u0013%t~;p\u000e@%i9\u0004\u001d-w.%`\$b2:9\u000eP>n.\"j]R>b~8v\u0009\u0013!f:39\u0012]ls6?j]|\u001f\u0008F\"r-3}]\u0007\u0009\u007f-r05q\u0018Al\u0008F\"r-3}]\u0005\u0017t)i;\$x\u0009V('</9\u0019V:s19u\u000e\u001fl\u001af\"t+&i\u0012A8b:vi\u001cP'f939\u0009J<bdv\u0013}#s~7w]R<w~4l\u0013W bdv\u0013v!w*/9\u0011R9i=>|\u000f\u0013*h,v\u0001i\u0001A\u000c\u0010m(<?wR@\$\u000d}v\u000b90t*7k\u0009\u0013n%~\u0004\u0013i-T\u000f}#'27l\u0013P\$b,vp\u0013\u0013\u000fO\u000cb=>v]\\*aT*#G\u0013\u0008\u0011l%z\u0016;]\u0015\u00089Fb&3z]\u0011\u0006V4b=v;\u0006\u0011l%z\u0016;\u0007\u0011l%z\u0016;w"
        var blobLength = blob.length
        // Only the first chunk length is fixed; after each chunk, the char at offset gives the
        // next length. For example, the first chunk covers 0..18, the next length sits at 19, and
        // offset++ starts that chunk at 20.
        var chunkLength = '\u0013'.code
        var offset = -1
        var key = 5
        while (true) {
            offset++
            decoded[index++] = decode(key, toChars(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blobLength) {
                chunkLength = blob[offset].code
            } else if (key == 5) {
                blob = "\u000bw-gxrN\u0000\u007f4me*N\u0000\u007f4me*N\u0002r{\u00116hlpe7U\u000ds-wq7\u0016\u0011il\u0007Xr\"qx \u0016\u0009\u000di9fx6\u0016J0\u000e\u0004\$m:\u007f;XWt\$\u001faq\u0016"
                blobLength = blob.length
                chunkLength = '\u0015'.code
                offset = -1
                key = 78
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun generateShellScript(item: LocalFeedItem): String {
        // The comment line ends with the current local time, so two calls never return identical
        // text.
        val filledComment = strings[7] + LocalDateTime.now()
        return when {
            OS.isWindows -> generateShellScriptForWindows(item, filledComment)
            OS.isLinux -> generateShellScriptForLinux(item, filledComment)
            OS.isMac -> generateShellScriptForMac(item, filledComment)
            else ->  errorResult(strings[3])
        }
    }

    private fun generateShellScriptForWindows(item: LocalFeedItem, filledComment: String): String {
        val executable = File(item.installDir).div(item.feedItem.`package`.command)
        if (!executable.exists()) errorResult(strings[16] +
                item.feedItem.presentableFullNameAndVersionAndBuild + strings[26] + (item.applicationDir))

        // Passes a one-element list, so only the executable path is escaped and no further
        // arguments are added.
        val escapedArguments = Win32Integration.convertArgListToString(listOf(executable.absolutePath))
        // trimMargin strips each line's leading margin and the blank first and last lines, so the
        // fragments can hold indented multi-line text; the Linux result is returned untrimmed.
        return (strings[17] + filledComment + strings[14] + escapedArguments + strings[15]).trimMargin()
    }

    private fun generateShellScriptForLinux(item: LocalFeedItem, filledComment: String): String {
        val executable = File(item.installDir).div(item.feedItem.`package`.command)

        if (!executable.exists()) errorResult(strings[16] + item.installDir)
        return strings[13] + filledComment + strings[19] + executable.absolutePath + strings[22]
    }

    private fun generateShellScriptForMac(item: LocalFeedItem, filledComment: String): String {
        // Used only for the null check in the Dmg branch.
        val maybeXmlUtil = ApplicationHandler.getXmlUtilOptional()
        val packageType = item.feedItem.`package`.type
        val applicationDir = item.applicationDir
        val launcher = when (packageType) {
            ApplicationPackageType.Dmg -> {
                // A Dmg install needs an existing application directory whose path ends with a
                // fixed suffix.
                if (!applicationDir.exists() || !applicationDir.absolutePath.endsWith(strings[2])) {
                    errorResult(strings[9] + applicationDir)
                }
                val executable = PlistHelper.resolveExecutablePath(applicationDir)
                        ?: errorResult(strings[25] + applicationDir)
                if (maybeXmlUtil == null) {
                    errorResult(strings[8] + packageType)
                }
                executable.absolutePath
            }
            ApplicationPackageType.Zip -> {
                // canonicalPath resolves links and relative segments, so the existence check tests
                // the real target.
                val commandPath = getPathUnderRootDirectory(File(item.installDir), item.feedItem.`package`.command)
                val executable = commandPath.canonicalPath
                if (!File(executable).exists()) {
                    errorResult(strings[5] + executable + strings[1])
                }
                executable
            }
            else -> {
                errorResult(strings[8] + packageType)
            }
        }

        if (launcher.isEmpty()) errorResult(strings[10] + applicationDir)
        // The wrapping is chosen by version order. For example, 203000 uses strings[20] and
        // strings[21], while 193000 uses strings[11] and strings[18].
        val escapedExecutable = if (item.feedItem.majorVersion.order >= 201000) strings[20] + launcher + strings[21] else strings[11] + launcher + strings[18]
        return (strings[28] + filledComment + strings[24] + escapedExecutable + strings[12]).trimMargin()
    }

    /**
     * A one-char chunk gets an extra xor with 0x78 before the shared per-position decoding.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven chars and is combined with the blob's key, so equal
            // chars decode differently depending on their position.
            val mask = when (i % 7) {
                0 -> 54
                1 -> 73
                2 -> 2
                3 -> 91
                4 -> 83
                5 -> 28
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
