/*
 * Builds a list of local application builds by walking a three-level directory tree under the home
 * directory and reading a feed file in each build directory. start drives the walk and passes each
 * build directory to loadFeedItem, which filters, parses and validates the feed file, returning
 * null to drop a build. refreshItem reruns that same load for a single directory. Log messages
 * come from a string table that the companion object fills when the class loads, so every method
 * depends on that init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {
    
    /**
     * The levels are application type, then channel, then build. A null from listFiles becomes an
     * empty array, so an unreadable directory is simply skipped. Any throwable for one build is
     * logged and only that build is lost, so one bad entry cannot abort the scan.
     */
    fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
        val result = mutableListOf<LocalFeedItem>()
        
        val appsDirectory = home.div(strings[11])
        val applicationTypeDirs = appsDirectory.listFiles() ?: emptyArray()
        Logger.debug(strings[6] + appsDirectory + ' ' + applicationTypeDirs.joinToString())
        for (applicationTypeDir in applicationTypeDirs) {
            if (!applicationTypeDir.isDirectory) continue
            val channelDirs = applicationTypeDir.listFiles() ?: emptyArray()
            Logger.debug(strings[8] + applicationTypeDir)
            for (channelDir in channelDirs) {
                if (!channelDir.isDirectory) continue
                val appDirs = channelDir.listFiles() ?: emptyArray()
                Logger.debug(strings[14] + appDirs.joinToString())
                for (appDir in appDirs) {
                    try {
                        if (appDir.name == strings[9]) continue
                        if (!appDir.isDirectory) continue
                        val channel = locals.getChannel(channelDir, applicationTypeDir.name, channelDir.name, false)
                        // A null from loadFeedItem jumps to the next build instead of adding
                        // anything.
                        result.add(loadFeedItem(channel, appDir.path) ?: continue)
                    } catch (e: Throwable) {
                        Logger.error(e, strings[5] + appDir + strings[19] + channelDir + strings[20] + applicationTypeDir)
                    }
                }
            }
        }
        return result
    }

    fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem) =
        loadFeedItem(channel, buildDir)

    /**
     * Each failed check logs and returns null rather than throwing, and start relies on that to
     * drop the build quietly.
     */
    private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
        val feedFile = LocalFeedItem.getFeedItemFile(buildDir)
        if (!feedFile.exists()|| !feedFile.isFile) {
            Logger.debug(strings[1] + buildDir)
            return null
        }

        // Files larger than five FileUtil.MB units are rejected before readText, so they are never
        // read into memory.
        if (feedFile.length() > 5 * FileUtil.MB) {
            Logger.debug(strings[17] + feedFile.absolutePath)
            return null
        }

        val remoteEntry = try {
            jsonx.decodeFromString(RemoteFeedItem.serializer(), feedFile.readText())
        }
        catch (t: Throwable) {
            Logger.debug(strings[13]  + feedFile.absolutePath)
            return null
        }

        fun isInstaller(type: ApplicationPackageType) =
            type == ApplicationPackageType.Dmg || type == ApplicationPackageType.Zip

        var location = buildDir

        // On macOS, a Dmg or Zip build points its location at the app found under the build
        // directory. If that lookup throws, a Zip build keeps the build directory while a Dmg
        // build is dropped.
        if (OS.isMac && isInstaller(remoteEntry.`package`.type)) {
            try {
                location = getMacAppUnderDirectory(File(buildDir)).absolutePath
            } catch (err: Throwable) {
                // a Zip build falls back to the build directory itself
                if (remoteEntry.`package`.type == ApplicationPackageType.Dmg) {
                    Logger.debug(strings[21] + remoteEntry.toDebugString())
                    return null
                }
            }
        }


        // buildDir and location differ only in the macOS installer case above.
        val localEntry = LocalFeedItem.localApplication(remoteEntry, buildDir, location, channel)
        if (!localEntry.isValid()) {
            Logger.debug(strings[2] + feedFile.absolutePath)
            return null
        }

        Logger.debug(strings[15] + buildDir + ' ' + localEntry)
        return localEntry
    }

    companion object{
        // Encrypted string table, decoded once when the class is loaded.
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(24)
            // The first segment fills slots from index 0 and returns the next free index, where
            // the second segment starts.
            val count = decodeSegment("vuW\u001d\u0012ky\u0016\u001eU\u000b\u0004@d\u0016\u0015]\u0015\u000a\u0005\u007fXS\u001dlx@\u0012X\u0010\u000b\u0005tC\u001aX\u001dOLx\u0016\u001eU\u000b\u0004@d\u0016\u0015]\u0015\u000a\u0005\u000dPxC\u0000Q\u001dOQsN\u0007\u0014J\u000dPxC\u0000Q\u001dOQsN\u0007\u0014M\u0012fwX\u001d[\u000dOIyW\u0017\u0014\u001b\u001aLzRS\u0016vuW\u001dZ\u0010\u0001B6B\u001c[\u0015\u001c\u0005pY\u001fP\u001c\u001d\u0005\u000dPxC\u0000Q\u001dOQsN\u0007\u0014N\u000evuW\u001dZ\u0010\u0001B6B\u001c[\u0015O\u000cM\u007fE\u0007[\u000b\u0016\u000b|E\u001cZ\u000ePxC\u0000Q\u001dOQsN\u0007\u0014H_\u0004DfF\u0000", 4, 78, decoded, 0)
            decodeSegment("phA\u000bL\u000a\u0015\u0013bU\u000cN\u000b\"~aR\u000eG\u001dYUiL\u0000\u0002\u0006\u000a\u0013nO\u0011\u0002%*|N\u000cEQ\u0004\u0010CpE\u0001\u0018O\u000fquI\u0009FO\u001f\\lD\u0000P\u001cC\u0013\u000d\u007foA\u0001G\u000bYQuI\u0009FO\u000eFnU\u0016G\u000bYGeX\u0011\u0002^O ~aR\u000eG\u001dYUiL\u0000\u0002\u001b\u0016\\ L\u0004P\u0008\u001c\u001f S\u000eK\u001f\u0009Vd\u001aE\u000eFnU\u0016G\u000bYGeX\u0011\u0002^A\u000c\u0013oFEA\u0007\u0018]nE\u0009\u0002\u0009\u0013oFEV\u0000\u0016_ \u001a}o\u0000\u0004R\u001f\u0015ZcA\u0011K\u0000\u0017\u0013bU\u000bF\u0003\u001c\u0013fO\u0017\u0002\u000eFnU\u0016G\u000bYGeX\u0011\u0002]K\u000eFnU\u0016G\u000bYGeX\u0011\u0002]J", 13, 88, decoded, count)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each chunk after the first is prefixed by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // For example, with firstLength 4 the slot at start receives chars 0 to 3; if the char
            // at offset 4 has code 11, the next chunk spans offsets 5 to 15. The next free slot is
            // returned once offset reaches the end of data.
            var index = start
            var chunkLength = firstLength
            var offset = 0
            while (true) {
                target[index++] = decode(key, unmaskShort(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) return index
                chunkLength = data[offset].code
                offset++
            }
        }

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            // Only chunks shorter than two chars get this extra xor with 0x21 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars and is combined with key before the xor. For
                // key 4, index 0 uses 4 xor 107 = 111, and index 7 reuses that value.
                val mask = when (index % 7) {
                    0 -> 107
                    1 -> 88
                    2 -> 120
                    3 -> 61
                    4 -> 122
                    5 -> 55
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled String instance for equal content.
            return String(chars).intern()
        }
    }
}
