package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Base class for application scanners.
 * It provides common logic for parsing of application installation folder.
 */
abstract class DetectedApplicationsScanner(
    private val locals: LocalChannelProvider
) {
    private val intelliJCodeToTemplate = mutableMapOf<String, JsonObject>()

    private val possibleNames = mutableListOf<String>()

    private val feedItemsScanResult = mutableListOf<LocalFeedItem>()

    fun start(remoteFeed: List<RemoteFeedItem>) : List<LocalFeedItem> {
        feedItemsScanResult.clear()
        for(item in remoteFeed) {
            try {
                val feedItemJson = item.toJson()
                val product = feedItemJson[strings[35]]?.toObject()
                val productCode = product?.get(strings[11])?.asText("")
                if (productCode.isNullOrEmpty()) continue
                val actualCode = if(feedItemJson[strings[34]].asText("").endsWith(strings[59])) productCode + strings[45] else productCode

                val existingTemplate = intelliJCodeToTemplate[actualCode]
                if (existingTemplate != null && item.qualityOrder() >= existingTemplate[strings[6]].toObject()[strings[62]].toInt(0)) continue
                intelliJCodeToTemplate[actualCode] = feedItemJson

                item.presentableFullName.split(" ").forEach {
                    if(it.isBlank()) return@forEach
                    val name = it.trim().lowercase(Locale.getDefault())
                    if(name.length > 3 ) {
                        possibleNames.add(name)
                    }
                }
                item.build.lowercase(Locale.getDefault()).let {
                    if(it.length > 3) possibleNames.add(it)
                }
            }catch (e: Throwable) {
                Logger.error(e, "${strings[23]}${item.applicationType} ${item.build}${strings[50]}${e.message}")
            }
        }
        Logger.info(strings[37] + intelliJCodeToTemplate.keys.joinToString(strings[19]))
        Logger.info(strings[29] + possibleNames.joinToString(strings[53]))

        scan()

        return feedItemsScanResult
    }

    abstract fun scan()

    /**
     * Returns true if appName may be the name of an IntelliJ-based application
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        if(appName.contains(strings[17], true)) return true
        if(appName.contains(strings[41], true)) return true
        if(appName.contains(strings[25], true)) return true

        val normalizedAppName = appName.lowercase(Locale.getDefault())

        if(possibleNames.any { it.length > 3 && normalizedAppName.contains(it) }) return true

        return false
    }

    /**
     * Scans installation folder and adds feed item if the folder is an installation of an IntelliJ product.
     * @param dirPath installation folder
     * @param windowsUninstall full path of uninstall file, nullable
     */
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall : String? = null) {
        if(dirPath.isEmpty()) return

        val installDir = File(dirPath)
        if(!installDir.exists()) return

        if(OS.isMac()) {
            if(!dirPath.endsWith(strings[44])) return

            val canonicalRootDir = installDir.canonicalPath
            val productInfoPath = File(installDir, strings[22]).absolutePath
            scanApplicationBuildTxt(canonicalRootDir, productInfoPath)
        }else {
            val canonicalRootDir = installDir.canonicalPath
            val productInfoPath = File(installDir, strings[48]).absolutePath
            scanApplicationBuildTxt(canonicalRootDir, productInfoPath, windowsUninstall)
        }

    }

    private fun scanApplicationBuildTxt(rootDir: String, productInfoPath: String, uninstallFilePath : String? = null) {
        val productInfoFile = File(productInfoPath)
        val exists = productInfoFile.exists()
        Logger.info("${strings[7]}$productInfoPath${strings[57]}$exists")
        if(!exists) return

        if(productInfoFile.length() > 1024) {
            Logger.warn(productInfoPath + strings[9])
            return
        }

        val productInfoFileContent = try {
            productInfoFile.readText()
        }catch (e: IOException) {
            Logger.error(e)
            return
        }

        Logger.info("${strings[20]}$rootDir${strings[12]}$productInfoFileContent")

        val parentDir = productInfoFile.parentFile
        val jbaProductInfoFile = parentDir.div(strings[54])
        val buildParts = productInfoFileContent.split("")
        if(buildParts.size != 2) return //invalid

        val product = if(jbaProductInfoFile.exists()) {
            try {
                jsonx.decodeFromString(ProductInfo.serializer(), jbaProductInfoFile.readText())
            }catch (e : Throwable) {
                Logger.warn(e, strings[52])
                null
            }

        }else null

        val productInfo = product ?: ProductInfo(buildParts[1], buildParts[1], buildParts[0])

        val feedTemplate = (intelliJCodeToTemplate[augmentProductCode(productInfo.productCode, rootDir)] ?: intelliJCodeToTemplate[productInfo.productCode]) ?: run {
            Logger.warn(strings[61] + productInfo.productCode)
            return
        }
        val templateCopy = feedTemplate.toMutableMap()
        val distributionCopy= templateCopy[strings[15]].toObject().toMutableMap()

        if (OS.isMac()) {
            distributionCopy.put(strings[4], false)
        }

        // Insert up-to-date version and build number from the product info
        templateCopy.put(strings[5], productInfo.version)
        templateCopy.put(strings[49], productInfo.buildNumber)
        templateCopy.put(strings[40], distributionCopy)

        // Embed the SVG icon file as base64 data
        try {
            productInfo.svgIconPath?.let { svgIconPath ->
                if (svgIconPath.isNotEmpty()) {
                    val svgIconDestFile = productInfoFile.parentFile.div(svgIconPath)
                    if (svgIconDestFile.exists()) {
                        templateCopy.put(strings[21], strings[16] + Base64.getEncoder()
                            .encodeToString(svgIconDestFile.readBytes()))
                    }
                }
            }
        }catch (e: Throwable) {
            Logger.info(e, strings[24])
        }

        // Skip the product if the file referenced by the template is missing in the installation folder
        val installDirEntry = templateCopy[strings[40]].toObject()[strings[38]].asString("")
        if (installDirEntry.isNotEmpty() && !File(rootDir, installDirEntry).isFile) {
            Logger.info("${strings[65]}$productInfoFileContent${strings[18]}$installDirEntry")
            return
        }

        val uninstallFile = uninstallFilePath?.let { File(it) }

        val uninstallerToApply: File = if (uninstallFile?.exists() == true) {
            uninstallFile
        } else {
            File(rootDir).div(strings[60]).div(strings[64])
        }

        if(OS.isWindows() && !uninstallerToApply.exists()) {
            Logger.warn(strings[58] + rootDir)
        }

        val patchedFeedItem = templateCopy.json()
        val feedItem = LocalFeedItem.detectedApplication(
            patchedFeedItem,
            rootDir,
            locals.getChannel(File(rootDir), feedTemplate[strings[1]].asString(), strings[42] + productInfo.buildNumber, true),
            if(uninstallerToApply.exists()) uninstallerToApply.canonicalPath else null)
        Logger.info("${strings[8]}$feedItem${strings[3]}$rootDir")
        feedItemsScanResult.add(feedItem)
    }

    protected open fun augmentProductCode(code: String, path: String): String {
        return code
    }

    protected fun addFeedItem(item : LocalFeedItem) {
        if(!item.isValid()) {
            Logger.error(strings[10] + item.toDebugString())
            return
        }

        feedItemsScanResult.add(item)
    }

    companion object {
        // Masked string constants, decoded once when the class is loaded
        private val strings: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(66)
            var count = 0
            // Each block is a run of chunks; every chunk after the first is preceded by its length
            fun unpack(data: String, firstLength: Int, key: Int) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, toChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) return
                    length = data[pos].code
                    pos++
                }
            }
            unpack("", 16, 90)
            unpack("", 13, 112)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 60
                    1 -> 72
                    2 -> 95
                    3 -> 99
                    4 -> 105
                    5 -> 34
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
