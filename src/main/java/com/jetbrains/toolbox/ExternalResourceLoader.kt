/*
 * Suspends while fetching the resource at a URI and returns its raw bytes.
 */
package com.jetbrains.toolbox

/** Loads a remote resource (an icon or another asset) for the UI. */
interface ExternalResourceLoader {
    suspend fun load(uri: String): ByteArray
}
