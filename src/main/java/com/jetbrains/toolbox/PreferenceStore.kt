package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

/**
 * Stores values in a preferences store.
 */
object PreferenceStore {

    /**
     * Path value made of two fixed parts.
     */
    val rootPath = ""
        .plus("")

    /**
     * Key value made of fixed parts.
     */
    val defaultKey = ""
        .plus(""
            .plus("")
            .plus(""))

    /**
     * Parts of the default store path.
     */
    private fun storePathParts(): Sequence<String> = sequence {
        yield("")
        yield("")
        yield("")
        yield("")
        yield("")
        yield("")
    }

    /**
     * Parts of the key used to mask stored values.
     */
    private fun keyBytesSequence(): Sequence<String> = sequence {
        yield("KEY_PLACEHOLDER")
    }

    /**
     * Returns the default store path.
     */
    private fun storePath() = storePathParts().flatMap { it.asSequence() }.joinToString("")

    /**
     * Key bytes used to mask stored values.
     */
    private fun keyBytes() = keyBytesSequence().flatMap { it.toByteArray().asSequence() }

    /**
     * Put a key-value pair in the preferences store. Errors are ignored.
     *
     * @param path a path in the preferences store.
     * @param key a key in the preferences store.
     * @param value value to store.
     */
    fun put(path: String, key: String?, value: String?) {
        try {
            nodeFor(path).apply {
                put(key, value)
                flush()
            }
        } catch (e: Exception) {}
    }

    /**
     * Get a value for a key from the preferences store.
     *
     * @param path path in the preferences store.
     * @param key key in the preferences store.
     *
     * @return the stored value or null
     */
    operator fun get(path: String, key: String?): String? = nodeFor(path)[key, null]

    /**
     * Remove a value for a key from the preferences store.
     *
     * @param path path in the preferences store.
     * @param key key for the value to remove.
     */
    fun remove(path: String, key: String?) {
        nodeFor(path).apply {
            remove(key)
            flush()
        }
    }

    /**
     * Returns a preferences store node for a given path.
     * @param path path in the preferences store.
     * @return node for a given path.
     */
    private fun nodeFor(path: String): Preferences {
        val applications = ApplicationHandler.applicationManagers()
        var node = Preferences.userRoot().node("")
        StringTokenizer(path, "").let {
            while (it.hasMoreTokens()) {
                node = node.node(it.nextToken().lowercase(Locale.getDefault()))
                if (applications == null) {
                    break
                }
            }
        }
        return node
    }

    /**
     * Remove a value stored for a key at the default path in the preferences store.
     *
     * @param key key for the value to remove.
     */
    fun removeDefault(key: String?) {
        remove(storePath(), key)
    }

    /**
     * Put a key-value pair in the preferences store at the default store path.
     * The value is XOR-masked with the key bytes and Base64-encoded before storing it.
     *
     * @param key a key in the preferences store.
     * @param value value to store.
     */
    fun putEncoded(key: String?, value: String) {
        value.toByteArray().let { bytes ->
            bytes.indices.forEach {
                keyBytes().let { mask ->
                    bytes[it] = bytes[it].xor(mask.elementAt(it % mask.count()))
                }
            }
            put(storePath(), key, String(Base64.getEncoder().encode(bytes)))
        }
    }

    /**
     * Get a decoded value for a key from the preferences store using the default store path.
     * The stored value is Base64-decoded and unmasked with the key bytes.
     *
     * @param key key in the preferences store.
     *
     * @return the decoded stored value
     */
    fun getEncoded(key: String?) : String = Base64.getDecoder().decode(get(storePath(), key)).let { bytes ->
        bytes.indices.forEach {
            keyBytes().let { mask ->
                bytes[it] = bytes[it].xor(mask.elementAt(it % mask.count()))
            }
        }
        String(bytes)
    }
}
