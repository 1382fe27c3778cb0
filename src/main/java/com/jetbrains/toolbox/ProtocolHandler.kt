/*
 * Declares link handlers that claim URIs through canHandle and process them in handle, and decodes
 * query strings for them.
 */
package com.jetbrains.toolbox

import java.net.URI
import java.net.URLDecoder

/** Handles some of the app's own links. */
interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}

/** The query parameters of [uri], decoded; the first of a repeated name wins. */
fun parseQuery(uri: URI): Map<String, String> {
    // The raw query is split on & before decoding, so an encoded & stays inside its value, and +
    // decodes to a space; x=1&x=2&y gives {x=1, y=""}.
    val query = uri.rawQuery ?: return emptyMap()
    val result = LinkedHashMap<String, String>()
    for (part in query.split('&')) {
        if (part.isEmpty()) continue
        val name = URLDecoder.decode(part.substringBefore('='), Charsets.UTF_8)
        val value = URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8)
        result.putIfAbsent(name, value)
    }
    return result
}
