/*
 * Redirects the app's URLs to a server given as a system property.
 */
package com.jetbrains.toolbox

/** A server URL that the code names, with its scheme, host and port taken from the `server.url` property when set. */
fun serverUrl(url: String): String {
    val server = System.getProperty("server.url")?.trimEnd('/') ?: return url
    val match = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*").find(url) ?: return url
    return server + url.substring(match.range.last + 1)
}
