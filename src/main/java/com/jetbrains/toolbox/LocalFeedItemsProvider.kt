package com.jetbrains.toolbox

/**
 * Exposes local feed items in three groups: installed, installing and detected.
 */
interface LocalFeedItemsProvider {
  val localInstalledFeed: List<LocalFeedItem>
  val localInstallingItems: List<LocalFeedItem>
  val localDetectedFeed: List<LocalFeedItem>
}
