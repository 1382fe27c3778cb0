/*
 * Fills a tool's settings model with the custom names already given to other locally installed
 * entries. The list is rebuilt from the holder's current model on each call, and entries whose
 * local item shares the given item's install directory are left out.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class CustomNameSettingsModelSectionProvider(private val modelHolder: ApplicationManagerModelHolder) :
    SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // Order follows the model's local entries; empty names are dropped but duplicates are
        // kept, and any earlier customNames value on the model is replaced.
        model.customNames = CustomNamesModel(modelHolder.getModel().localEntries
            .filterNot { it.localItem.isEqualByInstallDir(item) }
            .map { it.customName }
            .filter { it.isNotEmpty() }.toList())
    }

    override suspend fun applyModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) {
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
                val decoded = arrayOfNulls<String>(3)
                // Decoded in one pass: the first chunk has a preset length of 11, and each later
                // chunk is preceded by one char whose code gives its length.
                var data = "Tj4\u0004~?h\u0011\$9\u000f\u000dTj4\u0004~?hUa9\u0003;j\u000dTj4\u0004~?hUa9\u0003;i"
                var index = 0
                var dataLength = data.length
                var chunkLength = 11
                var position = -1
                while (true) {
                    // The key stays 29 for every chunk; it is XORed with a constant picked by char
                    // index mod 7, so index 0 uses 29 xor 60 = 33.
                    val key = 29
                    position++
                    val substring = data.substring(position, position + chunkLength)
                    val value = decodeString(key, toXorChars(substring))
                    decoded[index++] = value
                    position += chunkLength
                    if (position < dataLength) {
                        chunkLength = data[position].code
                    } else return decoded as Array<String>
                }
            }
        
        private fun toXorChars(encodedString: String): CharArray {
                val decodeBytes = encodedString.toCharArray()
                // Only single-char chunks get this extra XOR with 0x55 before the main pass.
                if (decodeBytes.size < 2) decodeBytes[0] =
                    (decodeBytes[0].code xor 0x55).toChar()
                return decodeBytes
            }
        
        private fun decodeString(key: Int, encodedString: CharArray): String {
                for (i in encodedString.indices) {
                    val k: Int
                    when (i % 7) {
                        0 -> k = 60
                        1 -> k = 25
                        2 -> k = 92
                        3 -> k = 106
                        4 -> k = 6
                        5 -> k = 70
                        else -> k = 85
                    }
                    encodedString[i] =
                        (encodedString[i].code xor (key xor k)).toChar()
                }
                return String(encodedString).intern()
            }}
}
