/*
 * Cancelled and NotModified carry no data. Failed holds the error text, and Downloaded holds the
 * server's last-modified value, which may be null.
 */
package com.jetbrains.toolbox

/** The outcome of one download. */
sealed class DownloadResult {
    object Cancelled : DownloadResult() {
        override fun toString() = "Cancelled"
    }

    object NotModified : DownloadResult() {
        override fun toString() = "NotModified"
    }

    data class Failed(val error: String) : DownloadResult()

    data class Downloaded(val lastModified: String?) : DownloadResult()
}
