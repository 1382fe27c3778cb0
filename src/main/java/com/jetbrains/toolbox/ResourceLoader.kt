/*
 * Downloads external resources as raw bytes, capped at MAX_EXTERNAL_RESOURCE_SIZE, and shares one
 * download session across the loads made between startSession and endSession. Outside that window,
 * each load opens its own session. Any result other than a finished download returns an empty
 * array rather than throwing.
 */
package com.jetbrains.toolbox

private const val MAX_EXTERNAL_RESOURCE_SIZE: Long = 5000000

class ResourceLoader(private val downloadManager: DownloadManager, private val progressManager: ProgressManager) : ExternalResourceLoader {
    private var session: DownloadSession? = null

    fun startSession() {
        session = downloadManager.createSession()
    }

    fun endSession() {
        session = null
    }

    override suspend fun load(uri: String): ByteArray {
        val progress = progressManager.createProgress(uri, ActionProgress.ProgressType.HIDDEN)
        val currentSession = session ?: downloadManager.createSession()
        val (downloadResult, response) = currentSession.getAsync(uri, null, MAX_EXTERNAL_RESOURCE_SIZE, progress)
        return if (downloadResult is DownloadResult.Downloaded) {
            response
        } else {
            ByteArray(0)
        }
    }
}
