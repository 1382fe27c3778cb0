package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {
    
    fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
        val result = mutableListOf<LocalFeedItem>()
        
        val appsDirectory = home.div(strings[11])
        val channelDirs = appsDirectory.listFiles() ?: emptyArray()
        Logger.debug(strings[6] + appsDirectory + ' ' + channelDirs.joinToString())
        for (channelDir in channelDirs) {
            if (!channelDir.isDirectory) continue
            val vendorDirs = channelDir.listFiles() ?: emptyArray()
            Logger.debug(strings[8] + channelDir)
            for (vendorDir in vendorDirs) {
                if (!vendorDir.isDirectory) continue
                val appDirs = vendorDir.listFiles() ?: emptyArray()
                Logger.debug(strings[14] + appDirs.joinToString())
                for (appDir in appDirs) {
                    try {
                        if (appDir.name.toString() == strings[9]) continue
                        if (!appDir.isDirectory) continue
                        val channel = locals.getChannel(vendorDir, channelDir.name, vendorDir.name, false)
                        result.add(loadFeedItem(channel, appDir.path) ?: continue)
                    } catch (e: Throwable) {
                        Logger.error(e, strings[5] + appDir + strings[19] + vendorDir + strings[20] + channelDir)
                    }
                }
            }
        }
        return result;
    }

    fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem) =
        loadFeedItem(channel, buildDir)

    private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
        val feedFile = LocalFeedItem.getFeedItemFile(buildDir)
        if (!feedFile.exists()|| !feedFile.isFile) {
            Logger.debug(strings[1] + buildDir);
            return null
        }

        if (feedFile.length() > 5L * 1024 * 1024) {
            Logger.debug(strings[17] + feedFile.absolutePath)
            return null
        }

        val remoteEntry = try {
            jsonx.decodeFromString(RemoteFeedItem.serializer(), feedFile.readText())
        }
        catch (t: Throwable) {
            Logger.debug(strings[13]  + feedFile.absolutePath)
            return null;
        }

        fun isInstaller(type: ApplicationPackageType) =
            type == ApplicationPackageType.Dmg || type == ApplicationPackageType.Zip

        var location = buildDir

        if (OS.isMac() && isInstaller(remoteEntry.`package`.type)) {
            try {
                location = File(buildDir).getMacAppUnderDirectory().absolutePath
            } catch (err: Throwable) {
                // a Zip build falls back to the build directory itself
                if (remoteEntry.`package`.type == ApplicationPackageType.Dmg) {
                    Logger.debug(strings[21] + remoteEntry.toDebugString())
                    return null
                }
            }
        }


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
            val count = decodeSegment("", 4, 78, decoded, 0)
            decodeSegment("", 13, 88, decoded, count)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each chunk after the first is prefixed by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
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
            return String(chars).intern()
        }
    }
}
