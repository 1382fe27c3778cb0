/*
 * Supplies string constants for IntelliJ settings and builds file paths tied to an installed
 * application: its VM options file, its plugins folder, and the data folder that holds both the
 * config and system paths. Every constant is read from a table that decodeStrings fills when the
 * file loads. It reads length-prefixed chunks from two blocks, and each chunk goes through
 * scramble and then decrypt with that block's key.
 */
package com.jetbrains.toolbox

import java.io.File

// Table of encoded string constants, decoded once when the file is loaded.
private val strings: Array<String> = decodeStrings()

@JvmField
val settings_intellij_platform = strings[5]

@JvmField
val model_reset_to_defaults = strings[7]

@JvmField
val model_xmx = strings[19]

@JvmField
val model_default_xmx = strings[16]

@JvmField
val model_data_location = strings[17]

/**
 * The middle part is added only on Windows.
 */
val env_idea_vmoptions_file = strings[12] + (if (OS.isWindows) strings[8] else "") + strings[13]

private val ide_no_platform_update_property = strings[18]

/**
 * Reads the file, lets the editor change it, then writes it back to the same path; if the editor
 * throws, nothing is saved.
 */
fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
    val vmOptionsEditor = VmOptionsEditor.readVmOptions(path)
    editor(vmOptionsEditor)
    vmOptionsEditor.save(path)
}

/**
 * Returns "" unless both paths sit under one shared folder, each ending in exactly its own suffix
 * from the table, as getDataFolderPaths builds them.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""

    val normalizedConfig = normalizeVmOptionsPath(configPath)
    val normalizedSystem = normalizeVmOptionsPath(systemPath)
    val commonPath = normalizedConfig.commonPrefixWith(normalizedSystem)
    if (normalizedConfig != commonPath + strings[6] || normalizedSystem != commonPath + strings[4]) return ""
    // Drops the trailing slash left by the shared prefix, then resolves to a canonical path.
    return File(commonPath.trimEnd('/')).canonicalPath
}

/** The config and system paths under [dataFolder]: the pair whose common data folder is [dataFolder]. */
fun getDataFolderPaths(dataFolder: String): Pair<String, String> =
    File(dataFolder, strings[6]).path to File(dataFolder, strings[4]).path

/**
 * The VM options file sits beside the application directory, named after it plus a suffix.
 */
fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
    val applicationDir = item.applicationDir
    return applicationDir.parentFile / (applicationDir.name + strings[1])
}

internal fun LiteLocalFeedItem.getPluginsPath() = applicationDir.parentFile / (applicationDir.name + strings[10])

/**
 * Backslashes become forward slashes so Windows and Unix forms compare equal.
 */
private fun normalizeVmOptionsPath(path: String) = path.trim().replace(strings[0], "").replace("\\", "/")

private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(21)
    var count = 0
    // Each chunk is followed by one char whose code is the next chunk's length. The first chunk is
    // two long: substring(0, 2) is read, then index 2 holds the next length, and the next index++
    // skips past it.
    var data = "}I\u000a\u000f\u001d\$\u0011x\u0016+N\u0005:\u000ch/\u000c^{\u00076U\u0002'\u0019{\u0008q\u0007(\u000an\u000d0L\u0006R\u0012:\u000am\u000f\u000cH\u000f,!x\u000e#U\u000d&\u000ce\u0006B\u0004'\u0018a\u0005\u0011S\u000e:\u001b|=6N4-\u001bn\u00037M\u001f:\u0002\u0017_\u0006l\u000e\$\u0011z\u001b\u0008\u000f\u001b%\u000bo\u000b,R\u0004e\u000a=\u001f\u0003h/\u000c\u000b~=\u0004!G2\u0016h\$\u0007-\u0008e\u000e/\u001f}\u000e6R\u0004i\u000e(\u000e\u000bE\u000e/\u001f}\u000e6~\u0013\$\u0006\u000dE\u000a=\u001fW\u000e-B\u000a=\u0017g\u000c\u0016H\u000f,Pf\u000dlQ\u0007(\u000an\u000d0LE<\u000el\u00036D\u0003Y\u00061"
    var length = data.length
    var chunkLength = 2
    var index = -1
    var key = 46
    while (true) {
        index++
        result[count++] = decrypt(key, scramble(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
            chunkLength = data[index].code
            continue
        }
        // The second block is the last, so the loop ends once its key is in use.
        if (key == 116) break
        // second block of the table uses another key and starts with a chunk of three
        data = "\u0012Uv"
        length = data.length
        chunkLength = 3
        index = -1
        key = 116
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun scramble(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-char chunks get this extra XOR.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6c).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles with position mod 7; for example, key 46 at position 0 XORs with 46 xor
        // 15 = 33.
        val mask = when (i % 7) {
            0 -> 15
            1 -> 69
            2 -> 103
            3 -> 80
            4 -> 38
            5 -> 76
            else -> 108
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
