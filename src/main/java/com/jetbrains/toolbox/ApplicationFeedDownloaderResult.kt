/*
 * Holds the remote feed items, patch items and feed properties that one feed download produced.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class ApplicationFeedDownloaderResult(
  val feedItems: List<RemoteFeedItem>,
  val patchItems: List<RemotePatchItem>,
  val properties: FeedProperties,
)
