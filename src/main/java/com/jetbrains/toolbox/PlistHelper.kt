package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class PlistHelper {

    data class PListParsed(
        val targetLocation: String,
        val iconFilePath: String,
    )

    data class PListUpdate(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String,
    )

    companion object {
        // Packed, xor-encoded string table; every entry after the first of a block is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(47)
            val next = unpackStrings("", 3, 11, table, 0)
            unpackStrings("", 19, 89, table, next)
            table as Array<String>
        }

        private fun openInfoPlist(bundlePath: File): Document {
            val infoPlistPath = getInfoPlistPath(bundlePath)
            val prefix = strings[18] + infoPlistPath

            val doc = try {
                docBuilder.parse(infoPlistPath)
            } catch (t: Throwable) {
                errorResult("$prefix${strings[44]}${t.message}", t)
            }

            val firstElement = doc.documentElement.tagName
            if (firstElement != strings[7]) {
                errorResult(strings[17] + firstElement)
            }
            return doc
        }

        private fun getInfoPlistPath(bundlePath: File) = bundlePath / strings[30]

        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            val result = mutableMapOf<String, Element>()
            val rootDict = doc.documentElement
            val mainDicts = rootDict.getElementsByTagName(strings[21])
            for (i in 0 until mainDicts.length) {
                val mainDict = mainDicts.item(i) as? Element ?: continue
                val keys = mainDict.getElementsByTagName(strings[0])
                for (i in 0 until keys.length) {
                    val key = keys.item(i) as? Element ?: continue
                    val keyName = key.textContent ?: continue
                    if (keyName in keysToFind) {
                        result[keyName] = key
                    }
                }
            }
            return result
        }

        fun patchPlist(path: File, parsed: PListUpdate) {
            val doc = openInfoPlist(path)
            val keysToRemove = setOf(
                strings[19],
                strings[11],
                strings[33],
                strings[27],
                strings[1],
                strings[8],
                strings[45],
            )
            for ((_, key) in findKeys(doc, keysToRemove)) {
                val parent = key.parentNode
                val value = nextSiblingElement(key, strings[35])
                parent.removeChild(value)
                parent.removeChild(key)
            }
            val rootDict = doc.documentElement
            val dict = lastChildElement(rootDict, strings[25]) ?: (doc.documentElement.appendChild(doc.createElement(strings[25])) as Element)

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[38]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.bundleName))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[29]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(strings[24] + parsed.bundleIdentifier))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[37]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.version))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[39]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.version))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[5]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.version))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[8]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.iconFilePath))

            (dict.appendChild(doc.createElement(strings[40])) as Element).appendChild(doc.createTextNode(strings[36]))
            (dict.appendChild(doc.createElement(strings[35])) as Element).appendChild(doc.createTextNode(parsed.targetLocation))

            writeToFile(doc, getInfoPlistPath(path))
        }

        fun readPlist(path: File): PListParsed {
            var iconPath: String = (StandardPaths.applicationDir / strings[20]).absolutePath
            val doc = openInfoPlist(path)

            val keys = findKeys(doc, setOf(strings[22]))
            for (key in keys.keys) {
                when (key) {
                    strings[8] -> {
                        val value = nextSiblingElement(keys[key], strings[35])
                        val fileName = value?.textContent
                        if (fileName?.endsWith(strings[41]) != true) {
                            Logger.debug(strings[46] + fileName)
                            continue
                        }
                        val candidate = path / (strings[15] + fileName)
                        if (!candidate.isFile) {
                            Logger.debug(strings[31] + candidate)
                            continue
                        }
                        Logger.debug(strings[2] + candidate)
                        iconPath = candidate.absolutePath
                        break
                    }
                }
            }
            return PListParsed(
                path.absolutePath,
                iconPath,
            )
        }

        private val docBuilder: DocumentBuilder
            get() {
                val dbf = DocumentBuilderFactory.newInstance()
                dbf.isNamespaceAware = true
                dbf.setFeature(strings[42], false)
                // Info.plist files come from arbitrary app bundles, so external entities are never resolved
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                return dbf.newDocumentBuilder()
            }

        /**
         * Given <code>/Applications/Visual Studio Code.app</code> app directory finds
         * 'Visual Studio Code' executable inside
         */
        fun resolveExecutablePath(appDirectory: File): File? {
            val keys = findKeys(openInfoPlist(appDirectory), setOf(strings[32]))
            val keyNode = keys[strings[6]] ?: return null
            val value = nextSiblingElement(keyNode, strings[13])
            val fileName = value?.textContent
            if (fileName.isNullOrEmpty()) {
                return null
            }
            val candidate = appDirectory / (strings[16] + fileName)
            Logger.debug(strings[23] + candidate.absolutePath)
            return if (candidate.exists() && candidate.canExecute()) {
                candidate
            } else {
                null
            }
        }

        private fun nextSiblingElement(element: Element?, name: String): Element? {
            var sibling: Node? = element
            while (sibling != null) {
                if ((sibling as? Element)?.tagName == name) {
                    return sibling
                }
                sibling = sibling.nextSibling
            }
            return null
        }

        private fun lastChildElement(parent: Element, name: String): Element? {
            for (i in parent.childNodes.length - 1 downTo 0) {
                val child = parent.childNodes.item(i) as? Element
                if (child?.tagName == name) {
                    return child
                }
            }
            return null
        }

        private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[index++] = decodeString(key, flipSingleChar(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return index
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun flipSingleChar(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 71
                    2 -> 30
                    3 -> 108
                    4 -> 111
                    5 -> 42
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
