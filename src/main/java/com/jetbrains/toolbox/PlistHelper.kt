/*
 * Reads and rewrites the property-list XML inside an application bundle directory, and finds an
 * icon file and an executable from it. openInfoPlist parses the file that getInfoPlistPath locates
 * and checks its root tag, and findKeys then maps the wanted key names to their key elements.
 * patchPlist deletes some key/value pairs, appends new ones and saves the document through
 * writeToFile, while readPlist and resolveExecutablePath only read values and check files on disk.
 * Every tag name, key name and message text comes from the shared `strings` table, which is filled
 * once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class PlistHelper {

    /**
     * Result of readPlist: the bundle's absolute path and the icon path that was chosen, which is
     * either a file in the bundle or the default under the application directory.
     */
    data class PListParsed(
        val targetLocation: String,
        val iconFilePath: String,
    )

    /**
     * Input to patchPlist; `version` is written as the value of three separate appended keys.
     */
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
            // The table holds 47 slots; the two unpackStrings calls below fill them back to back.
            val table = arrayOfNulls<String>(47)
            // The first block starts at slot 0 and returns the next free slot, so the second block
            // continues from there instead of overwriting entries.
            val next = unpackStrings("\u0009)l\u0015!\u000aW\u0012\u000aER\u0007\u000bp\u0013-OX\u000d\u001fa\u0015\u000dOY\u0006+/z\u0009^\u0001\u00052 |\u0014\u0010\u000d0)t\u0003\u000dOYB<y\u000e\u0017U\u0015!\u000aW\u0012\u000aER\u0007\u000bp\u0013-OX\u000d\u001fa\u0015\u000dOY\u0012!\u000aW\u0012\u000aER\u0007\u0009m\u0002\u0007TJ\u0003.y\u0002\u0005\u0012 |\u0014\u0010\u0010!\u000aW\u0012\u000aER\u0007\u0005v\u0008\u000agW\u000e)\u000d2 |\u0014\u0010\u0001N\u00038v\u000f\u0001E\u000a2 |\u0014\u0010\u0001L\u0007-q\u0012!\u000aW\u0012\u000aER\u0007\u0005q\u0002\u000aUW\u0004%p\u0015\u0006 9{\u0003\u0008D\u0006\u00118g\u000e\u000aF\u000d2 |\u0014\u0010\u0001I\u0010%a\u0013\u0001O\u0013!#{\u0013\u0001OJ\u0011cG\u0002\u0017NK\u0010/p\u0014K\u000f!#{\u0013\u0001OJ\u0011cX\u0006\u0007nmM\u000d,#aG\u0005\u0001N\u000e%f\u0013^\u0001\u000c!-{\u0009\u000bU\u001e\u0010)t\u0003D\u000c!\u000aW\u0012\u000aER\u0007\u0002t\u000a\u0001\u0008\u0003<eI\u000dBP\u0011\u0004\u0006%v\u0013\u0010!\u000aW\u0012\u000aER\u0007\u0005v\u0008\u000agW\u000e)\u000c'4p\u0004\u0011U_\u0000 p]D\u000d\u0003<eI\u0000DH\u0016#z\u000b\u0017\u000f\u0004\u0006%v\u0013\u0004+\"s\u0008\u001a!\u000aW\u0012\u000aER\u0007\u001f}\u0008\u0016Uh\u0007>f\u000e\u000bOm\u0016>|\u0009\u0003\u000e2-a\u0004\u000cHP\u0005le\u000b\u000dRJ\u0012!\u000aW\u0012\u000aER\u0007\u0005q\u0002\u000aUW\u0004%p\u0015", 3, 11, table, 0)
            unpackStrings("sq)AS\u001d\u0018C1\u000e[P\u001cB@r.FB\u0010y}([\u0016\u001d\u0003D>!ZC\u001d\u0008\u000a>\u0012sX\u0005@X\u0017\u0000U[?PU\u0006\u0018Q|+P\u000fsX\u0005@X\u0017\u0000UH\"GE\u001a\u0003^\u0004y}([\u0006Cj5\\X\u0014\u0016t{1aY\u001c\u0000CJ&GQ\u0016\u0018|q\$TB\u001a\u0003^\u000fsX\u0005@X\u0017\u0000UH\"GE\u001a\u0003^\u000csX\u0005@X\u0017\u0000UP&XS\u001asX\u0005@X\u0017\u0000UM/ZD\u0007:Ul4\\Y\u001d?Dl.[Q\u0003[{>\u0005\u001ew\$[E>Xj3E\u000c\\CQn&V^\u0016B_l \u001aN\u001e\u0000\u001fx\"TB\u0006\u001eUmh[Y\u001d\u001aQr.QW\u0007\u0005^yhYY\u0012\u0008\u001d{?AS\u0001\u0002QrjQB\u0017\u000a`r.FBS\u0008_p\"\u0002\u000a>\u0016t{1aY\u001c\u0000CJ&GQ\u0016\u0018|q\$TB\u001a\u0003^\u0018y}([\u0016\u0015\u0005\\{g\\ES\u0002_jg\u001b_\u0010\u0002C\$g", 19, 89, table, next)
            table as Array<String>
        }

        /**
         * The Document that comes back has already passed the root-tag check, so callers can take
         * `documentElement` as the expected top-level element.
         */
        private fun openInfoPlist(bundlePath: File): Document {
            val infoPlistPath = getInfoPlistPath(bundlePath)
            val prefix = strings[18] + infoPlistPath

            val doc = try {
                // A fresh builder is made on each call, because docBuilder is a getter and not a
                // cached field.
                docBuilder.parse(infoPlistPath)
            } catch (t: Throwable) {
                // Any parse failure, including I/O errors, goes to errorResult with the file path,
                // the table text and the cause's message, and the throwable itself is passed
                // along.
                errorResult("$prefix${strings[44]}${t.message}", t)
            }

            // Only the root element's tag name is checked; its children are not validated here.
            val rootTagName = doc.documentElement.tagName
            if (rootTagName != strings[7]) {
                errorResult(strings[17] + rootTagName)
            }
            return doc
        }

        private fun getInfoPlistPath(bundlePath: File) = bundlePath / strings[30]

        /**
         * getElementsByTagName returns all descendants, so the dicts here include nested ones and
         * so do the keys under each dict. A later match for the same name replaces the earlier
         * one, and the map holds one element per name.
         */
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

        /**
         * Works in place on the parsed document: it removes old pairs, then appends the new ones
         * to the last matching dict under the root, and the file is rewritten only at the end.
         */
        fun patchPlist(path: File, update: PListUpdate) {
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
            // Each pair is removed as a unit: first the value element found from the key, then the
            // key, both from the key's parent.
            for ((_, key) in findKeys(doc, keysToRemove)) {
                val parent = key.parentNode
                // nextSiblingElement checks the key element itself before moving on through its
                // following siblings.
                val value = nextSiblingElement(key, strings[35])
                parent.removeChild(value)
                parent.removeChild(key)
            }
            val rootDict = doc.documentElement
            // The last direct child with this tag is reused; if there is none, a new one is
            // created and appended to the root, so the new pairs always have a container.
            val dict = lastChildElement(rootDict, strings[25]) ?: (doc.documentElement.appendChild(doc.createElement(strings[25])) as Element)

            // Each pair is two appended elements, a key element with a fixed name and a value
            // element with text, so the order of these calls gives the key/value order in the
            // file.
            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[38]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.bundleName))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[29]))
            // The bundle identifier is stored with a fixed prefix taken from the table.
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(strings[24] + update.bundleIdentifier))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[37]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.version))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[39]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.version))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[5]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.version))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[8]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.iconFilePath))

            dict.appendChild(doc.createElement(strings[40])).appendChild(doc.createTextNode(strings[36]))
            dict.appendChild(doc.createElement(strings[35])).appendChild(doc.createTextNode(update.targetLocation))

            // The patched document overwrites the same file it was read from.
            writeToFile(doc, getInfoPlistPath(path))
        }

        /**
         * Starts from a default icon path and replaces it only when a named icon file passes both
         * the suffix check and the is-a-file check.
         */
        fun readPlist(path: File): PListParsed {
            var iconPath: String = (StandardPaths.applicationDir / strings[20]).absolutePath
            val doc = openInfoPlist(path)

            // The set passed to findKeys holds entry 22, but the `when` below only acts on a key
            // equal to entry 8, so other keys found are skipped.
            val keys = findKeys(doc, setOf(strings[22]))
            for (key in keys.keys) {
                when (key) {
                    strings[8] -> {
                        val value = nextSiblingElement(keys[key], strings[35])
                        val fileName = value?.textContent
                        // A missing value or a name without the expected suffix is logged and
                        // skipped, and the default icon path is kept.
                        if (fileName?.endsWith(strings[41]) != true) {
                            Logger.debug(strings[46] + fileName)
                            continue
                        }
                        // The candidate is built relative to the bundle directory with a fixed
                        // sub-path prefix.
                        val candidate = path / (strings[15] + fileName)
                        if (!candidate.isFile) {
                            Logger.debug(strings[31] + candidate)
                            continue
                        }
                        Logger.debug(strings[2] + candidate)
                        iconPath = candidate.absolutePath
                        // The first existing file wins and the loop stops.
                        break
                    }
                }
            }
            return PListParsed(
                path.absolutePath,
                iconPath,
            )
        }

        /**
         * Each access builds a new factory and builder, so nothing is shared between parses.
         */
        private val docBuilder: DocumentBuilder
            get() {
                val dbf = DocumentBuilderFactory.newInstance()
                // A table-defined feature and both external-entity features are turned off before
                // the builder is created.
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
            // findKeys is asked for entry 32, but the lookup below uses entry 6, and a missing
            // entry returns null.
            val keys = findKeys(openInfoPlist(appDirectory), setOf(strings[32]))
            val keyNode = keys[strings[6]] ?: return null
            val value = nextSiblingElement(keyNode, strings[13])
            val fileName = value?.textContent
            // A null or empty value returns null without touching the file system.
            if (fileName.isNullOrEmpty()) {
                return null
            }
            // The candidate is the value's text joined under a fixed path prefix inside the
            // bundle.
            val candidate = appDirectory / (strings[16] + fileName)
            Logger.debug(strings[23] + candidate.absolutePath)
            // The candidate is returned only if it both exists and is executable, otherwise null.
            return if (candidate.exists() && candidate.canExecute()) {
                candidate
            } else {
                null
            }
        }

        /**
         * Uses the default identity Transformer to serialise the DOM straight into the file.
         */
        private fun writeToFile(doc: Document, file: File) {
            val transformer = TransformerFactory.newInstance().newTransformer()
            // The document's DOCTYPE public and system ids are copied so the rewritten file keeps
            // its DOCTYPE line.
            doc.doctype?.let {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, it.publicId)
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, it.systemId)
            }
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            transformer.transform(DOMSource(doc), StreamResult(file))
        }

        /**
         * Walks forward from `element` through its siblings, starting with the element itself, and
         * returns the first element with tag `name`; a null start returns null.
         */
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

        /**
         * Scans direct children from the end, so with children [dict, array, dict] and name dict
         * it returns the one at index 2.
         */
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
                // The length char is read and skipped before the next entry's substring is taken.
                length = packed[pos].code
                pos++
            }
        }

        /**
         * Only one-char entries get this extra XOR with 0x35; longer entries are returned
         * unchanged.
         */
        private fun flipSingleChar(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, and each char is XORed with key xor mask.
                // For example, at position 8 with key 3 the mask is 71 and the char is XORed with
                // 68.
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
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
