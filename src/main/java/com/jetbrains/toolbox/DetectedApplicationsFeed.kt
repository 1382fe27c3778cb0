package com.jetbrains.toolbox

/**
 * class that provided LocalFeedItem from detected locally installed tools.
 */
open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
    /**
     * @return the local feed items detected on the current operating system.
     */
    open fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
        val remoteFeed = remoteApplications.getRemoteFeed()
        return when {
            OS.isWindows -> DetectedApplicationsScannerWindows(locals).start(remoteFeed)
            OS.isMac -> DetectedApplicationsScannerMac(locals).start(remoteFeed)
            OS.isLinux -> DetectedApplicationsScannerLinux(locals).start(remoteFeed)
            else -> emptyList()
        }
    }
}
