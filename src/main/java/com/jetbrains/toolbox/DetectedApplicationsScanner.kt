/*
 * Builds local feed items for applications already installed on the machine by matching each
 * installation folder against templates taken from a remote feed. start must run first: it fills a
 * per-product-code template map and a list of lowercase name fragments, then calls the subclass's
 * scan. scan filters candidates with canBeIntelliJApplicationName and reports them through
 * scanApplicationByInstallDir or addFeedItem. For each folder, a small build file is split into
 * two parts and optionally refined by a product-info JSON. A copy of the matching template is then
 * patched with version, build, icon and uninstaller and appended to the results.
 */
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
    /**
     * Maps a product code, suffixed when the item's entry at index 34 ends with the entry at index
     * 59, to that feed item's whole JSON. It is never cleared, so templates stay across start
     * calls.
     */
    private val intelliJCodeToTemplate = mutableMapOf<String, JsonObject>()

    /**
     * Holds lowercase words longer than three characters taken from feed item names and builds. It
     * is never cleared, so repeated start calls append the same words again.
     */
    private val possibleNames = mutableListOf<String>()

    /**
     * Results of the current start call: cleared when start begins and returned as this same
     * mutable list.
     */
    private val feedItemsScanResult = mutableListOf<LocalFeedItem>()

    fun start(remoteFeed: List<RemoteFeedItem>) : List<LocalFeedItem> {
        feedItemsScanResult.clear()
        for(item in remoteFeed) {
            // Each item has its own try, so a malformed item is logged and skipped while the loop
            // goes on.
            try {
                val feedItemJson = item.toJson()
                val product = feedItemJson[strings[35]]?.toObject()
                val productCode = product?.get(strings[11])?.asText("")
                if (productCode.isNullOrEmpty()) continue
                val actualCode = if(feedItemJson[strings[34]].asText("").endsWith(strings[59])) productCode + strings[45] else productCode

                val existingTemplate = intelliJCodeToTemplate[actualCode]
                // A stored template is replaced only when this item's qualityOrder is strictly
                // lower than the value kept in it. With a stored 2, an item with order 1 replaces
                // it and one with order 2 is skipped. A missing stored value reads as 0, so only a
                // negative order could replace it.
                if (existingTemplate != null && item.qualityOrder() >= existingTemplate[strings[6]].toObject()[strings[62]].toInt(0)) continue
                intelliJCodeToTemplate[actualCode] = feedItemJson

                // Name words are collected only for items whose template was stored above; skipped
                // items add nothing.
                item.presentableFullName.split(" ").forEach {
                    if(it.isBlank()) return@forEach
                    val name = it.trim().lowercase(Locale.getDefault())
                    if(name.length > 3 ) {
                        possibleNames.add(name)
                    }
                }
                // The whole build string counts as one fragment when it has more than three
                // characters.
                item.build.lowercase(Locale.getDefault()).let {
                    if(it.length > 3) possibleNames.add(it)
                }
            }catch (e: Throwable) {
                Logger.error(e, "${strings[23]}${item.applicationType} ${item.build}${strings[50]}${e.message}")
            }
        }
        Logger.info(strings[37] + intelliJCodeToTemplate.keys.joinToString(strings[19]))
        Logger.info(strings[29] + possibleNames.joinToString(strings[53]))

        // scan runs only after templates and name fragments are ready, and its reported items land
        // in feedItemsScanResult.
        scan()

        return feedItemsScanResult
    }

    abstract fun scan()

    /**
     * Returns true if appName may be the name of an IntelliJ-based application
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        // Any of three fixed substrings matches at once, ignoring case.
        if(appName.contains(strings[17], true)) return true
        if(appName.contains(strings[41], true)) return true
        if(appName.contains(strings[25], true)) return true

        val normalizedAppName = appName.lowercase(Locale.getDefault())

        // Otherwise a name matches if it contains any collected fragment; with "abcd" collected,
        // "X ABCD Y" lowercases to "x abcd y" and matches.
        if(possibleNames.any { it.length > 3 && normalizedAppName.contains(it) }) return true

        return false
    }

    /**
     * Scans installation folder and adds feed item if the folder is an installation of an IntelliJ product.
     * @param dirPath installation folder
     * @param windowsUninstall full path of uninstall file, nullable
     */
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall : String? = null) {
        // An empty or missing path is ignored without logging.
        if(dirPath.isEmpty()) return

        val installDir = File(dirPath)
        if(!installDir.exists()) return

        if(OS.isMac) {
            // On macOS only paths ending with the entry at index 44 are accepted, the build file
            // is looked up at a different relative path, and windowsUninstall is not passed on.
            if(!dirPath.endsWith(strings[44])) return

            scanApplicationBuildTxt(installDir.canonicalPath, File(installDir, strings[22]).absolutePath)
        }else {
            scanApplicationBuildTxt(installDir.canonicalPath, File(installDir, strings[48]).absolutePath, windowsUninstall)
        }

    }

    /**
     * Reads the build file under rootDir, finds a template and records one detected feed item, or
     * returns silently or with a log entry when any step fails.
     */
    private fun scanApplicationBuildTxt(rootDir: String, productInfoPath: String, uninstallFilePath : String? = null) {
        val productInfoFile = File(productInfoPath)
        val exists = productInfoFile.exists()
        Logger.info("${strings[7]}$productInfoPath${strings[57]}$exists")
        if(!exists) return

        // Files over 1024 bytes are rejected before reading, so only a short build file is ever
        // loaded.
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

        val jbaProductInfoFile = productInfoFile.parentFile.div(strings[54])
        // The content must split into exactly two parts on "-". "AB-1.2" passes, "AB-1-2" gives
        // three parts and is rejected, and a trailing newline stays in the second part.
        val buildParts = productInfoFileContent.split("-")
        if(buildParts.size != 2) return //invalid

        // The sibling JSON is optional; a parse failure is logged and handled like a missing file.
        val product = if(jbaProductInfoFile.exists()) {
            try {
                jsonx.decodeFromString(ProductInfo.serializer(), jbaProductInfoFile.readText())
            }catch (e : Throwable) {
                Logger.warn(e, strings[52])
                null
            }

        }else null

        // Without the JSON, the fallback ProductInfo is built from the two build-file parts.
        val productInfo = product ?: ProductInfo(buildParts[1], buildParts[1], buildParts[0])

        // The subclass-specific code from augmentProductCode is tried first, then the plain code;
        // with no template the folder is not reported.
        val feedTemplate = (intelliJCodeToTemplate[augmentProductCode(productInfo.productCode, rootDir)] ?: intelliJCodeToTemplate[productInfo.productCode]) ?: run {
            Logger.warn(strings[61] + productInfo.productCode)
            return
        }
        // Working on copies keeps the stored template, shared by every folder with that code,
        // unchanged.
        val templateCopy = feedTemplate.toMutableMap()
        val distributionCopy= templateCopy[strings[15]].toObject().toMutableMap()

        if (OS.isMac) {
            distributionCopy.put(strings[4], false)
        }

        // Insert up-to-date version and build number from the product info
        templateCopy.put(strings[5], productInfo.version)
        // The distribution copy is stored under the entry at index 40, which the install-dir check
        // below reads back.
        templateCopy.put(strings[49], productInfo.buildNumber)
        templateCopy.put(strings[40], distributionCopy)

        // Embed the SVG icon file as base64 data
        try {
            // The icon path is resolved against the build file's folder and embedded with a prefix
            // as base64. Any failure is logged at info level and the item is still produced
            // without the icon.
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
        // A non-empty entry must name an existing regular file under rootDir; otherwise the folder
        // is skipped.
        if (installDirEntry.isNotEmpty() && !File(rootDir, installDirEntry).isFile) {
            Logger.info("${strings[65]}$productInfoFileContent${strings[18]}$installDirEntry")
            return
        }

        val uninstallFile = uninstallFilePath?.let { File(it) }

        // The given uninstaller is used only if it exists; otherwise a fixed two-level path under
        // rootDir is tried.
        val uninstallerToApply: File = if (uninstallFile?.exists() == true) {
            uninstallFile
        } else {
            File(rootDir).div(strings[60]).div(strings[64])
        }

        // On Windows a missing uninstaller only causes a warning; the item is still produced with
        // a null uninstaller path.
        if(OS.isWindows && !uninstallerToApply.exists()) {
            Logger.warn(strings[58] + rootDir)
        }

        // The channel is looked up from rootDir, the original template's entry at index 1, and a
        // string joining a fixed prefix with the build number.
        val feedItem = LocalFeedItem.detectedApplication(
            templateCopy.json(),
            rootDir,
            locals.getChannel(File(rootDir), feedTemplate[strings[1]].asString(), strings[42] + productInfo.buildNumber, true),
            if(uninstallerToApply.exists()) uninstallerToApply.canonicalPath else null)
        Logger.info("${strings[8]}$feedItem${strings[3]}$rootDir")
        feedItemsScanResult.add(feedItem)
    }

    /**
     * Subclasses may return a path-dependent key; the default returns the code itself, so both
     * lookups then use the same key.
     */
    protected open fun augmentProductCode(code: String, path: String): String {
        return code
    }

    protected fun addFeedItem(item : LocalFeedItem) {
        // Items that fail isValid are logged and dropped instead of being returned.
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
            // The two unpack calls fill these 66 slots in order, and the rest of the class refers
            // to entries only by index.
            val table = arrayOfNulls<String>(66)
            var count = 0
            // Each block is a run of chunks; every chunk after the first is preceded by its length
            fun unpack(data: String, firstLength: Int, key: Int) {
                // The first chunk's length is passed in. For example, with firstLength 16 chars
                // 0–15 form the first chunk, the code of char 16 gives the next length, and that
                // chunk starts at 17. The loop stops when pos reaches the end.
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
            unpack("\u0013|pJV\u001c@V2}AK\u0000\u0018\u001ej\u000f\u0007buUZ\u001b\u0001\u0012{jWg\u0001\u0010\u0003\u000d\u0013|pJV\u001c@\u0012w}M\u0013J\u0004F{k\u0019\u0019\u000a}jRZ\u0016\u0007'bul]\u001c\u0005\u0014[kJG\u0019\u000c\u000aVlK\u0007\u0010wwJZ\u0017\u000e\u0007\u0017gdUZ\u000c\u0019\u000b\$glUWX\u0014\u0003jq\u0019\u0009\"wq\\P\u000c\u0005\u00022\u0016F{v\u0019G\u0017\u000fF~dKT\u001dLFanPC\u0008\u0005\u0002\u0017/|sX_\u0011\u0004Fv`MV\u001b\u0014\u0003v%PG\u001d\u000d\\2\u000b\u0016`j]F\u001b\u0014%}a\\\u0002\\2\u000e\u0013|pJV\u001c@\u0012w}M\u0013IS\u000e\u0013|pJV\u001c@\u0012w}M\u0013IT\u0007\u0016sfRR\u001f\u0005\u001a\u0002sqX\u0009\u0011\u000d\u0007u`\u0016@\u000e\u0007MjhU\u0008\u001a\u0001\u0015w3\u000d\u001f\u0006\u0015shI_\u001d\u0008F\u007flJ@\u001d\u0013F\u0002J2\u00154wd]Z\u0016\u0007Ffm\\\u0013\u001a\u0015\u000f~a\u0019\\\u001e@\u0007\u000fqjWf\u000a\u000c\u001c%}kMV\u0016\u0014\u0015=W\\@\u0017\u0015\u0014q`J\u001c\u001a\u0015\u000f~a\u0017G\u0000\u0014\u0016%skW\\\u000c@\u0014wd]\u0013\u001e\u0005\u0003v%PG\u001d\u000dF\u0014%skW\\\u000c@\u0014wd]\u0013\u000c\u0008\u00032lZ\\\u0016\u0006\u0003vlM\\\u000a\u000e\u0013|pJV\u001c@\u0012w}M\u0013JV\u000e\u0013|pJV\u001c@\u0012w}M\u0013JW\u000e\u0013|pJV\u001c@\u0012w}M\u0013JX\u0012(sh\\@X\u000c\u0009}n\\WX\u0006\u0009`?\u0019\u000e\u0013|pJV\u001c@\u0012w}M\u0013KP\u000e\u0013|pJV\u001c@\u0012w}M\u0013KQ\u000e\u0013|pJV\u001c@\u0012w}M\u0013KR", 16, 90)
            unpack("9VZ`|6j\u007f\u000b\u000fka*\u000f-H_\u007fp1+8Q@}M+:)\u0010%V[vu>#\u0006hCrm4%>U\u000e9VZ`|6j8]Wg9a|\u001b\u001cJ@wl1>l[@w|!j%V\u000fgq7j*]Jw#r\u0007/WB~x<.\u000e9VZ`|6j8]Wg9as\u0007<YLxx5/\u0008(]Ygv=&?\u0009(][vz&/(\u0015\u000e9VZ`|6j8]Wg9fy\u0004bY_c\u0002ah\u000e9VZ`|6j8]Wg9f|\u000e9VZ`|6j8]Wg9f}\u0009.MF\u007f}|>4L\u0005.MF\u007f}\u0002v\u0018\u000e9VZ`|6j8]Wg9g{\u001c\u000fYA}v&j>]Nw9&\")\u0018_av6?/L\u000fzw4%\u0002`\u0018\u0011<J@wl1>aQAuv| ?WA\u000e9VZ`|6j8]Wg9g\u007f\u000e9VZ`|6j8]Wg9g|\u0009l]Wzj&9v\u0018\u0012\u0002W\u000ffw;\$?LN\u007fu78lQA3\u0008aH]vo;/;\u0003.QA\u001f\u0002W\u000fu|7.l]Agk+j*W]3i %(MLg91%(]\u000f\u0005#JKvk\u000e9VZ`|6j8]Wg9dy\u000d\u0019VF}j&+ T\u0001va7\u000b\u000eMF\u007f}r>)@[3", 13, 112)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a single-character chunk gets an extra xor with 0x3a before the shared decode
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is xored with key xor a mask picked by index % 7. For index 8 the mask
                // is 72, so with key 90 the char is xored with 90 xor 72 = 18.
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
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
