/*
 * Checks whether a remote feed item is supported, and installs it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface RemoteFeedItemInstallHandler {
  fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean
  suspend fun installFeedjetItem(feedItem: RemoteFeedItem)
}
