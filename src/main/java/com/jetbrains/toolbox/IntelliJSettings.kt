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

val env_idea_vmoptions_file = strings[12] + (if (OS.isWindows()) strings[8] else "") + strings[13]

private val ide_no_platform_update_property = strings[18]

fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
    val vmOptionsEditor = VmOptionsEditor.readVmOptions(path)
    editor(vmOptionsEditor)
    vmOptionsEditor.save(path)
}

fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""

    val normalizedConfig = normalizeVmOptionsPath(configPath)
    val normalizedSystem = normalizeVmOptionsPath(systemPath)
    val commonPath = normalizedConfig.commonPrefixWith(normalizedSystem)
    if (normalizedConfig != commonPath + strings[6] || normalizedSystem != commonPath + strings[4]) return ""
    return File(commonPath.trimEnd('/')).canonicalPath
}

fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
    val applicationDir = item.applicationDir
    return applicationDir.parentFile / ("${applicationDir.name}" + strings[1])
}

internal fun LiteLocalFeedItem.getPluginsPath() = applicationDir.parentFile / ("${applicationDir.name}" + strings[10])

private fun normalizeVmOptionsPath(path: String) = path.trim().replace(strings[0], "").replace("", "")

private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(21)
    var count = 0
    var data = ""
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
        if (key == 116) break
        // second block of the table uses another key and starts with a chunk of three
        data = ""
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
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6c).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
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
