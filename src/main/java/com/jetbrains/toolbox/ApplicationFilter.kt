/*
 * Subclasses decide which application types to keep, and the three public methods apply that test
 * to patches, remote feed items and local items alike. Each keeps the accepted items in their
 * original order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

abstract class ApplicationFilter {
  abstract fun accept(applicationType: String): Boolean

  fun filterPatches(list: List<RemotePatchItem>): List<RemotePatchItem> {
    return list.mapNotNull {
      it.takeIf { patch -> accept(patch) }
    }
  }

  fun filterFeeds(list: List<RemoteFeedItem>): List<RemoteFeedItem> {
    return list.mapNotNull {
      it.takeIf { feed -> accept(feed) }
    }
  }

  fun filterLocalItems(list: List<LocalFeedItem>): List<LocalFeedItem> {
    return list.mapNotNull {
      it.takeIf { local -> accept(local) }
    }
  }


  /**
   * These private overloads pass each item's `applicationType` to the subclass's string test, so
   * all three item kinds share one rule.
   */
  private fun accept(item: LocalFeedItem): Boolean {
    return accept(item.applicationType)
  }

  private fun accept(item: RemotePatchItem): Boolean {
    return accept(item.applicationType)
  }

  private fun accept(item: RemoteFeedItem): Boolean {
    return accept(item.applicationType)
  }
}
