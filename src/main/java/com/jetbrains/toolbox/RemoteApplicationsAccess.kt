/*
 * Lets callers refresh the remote feed, read its feed and patch lists, and subscribe to updates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

interface RemoteApplicationsAccess {
  suspend fun updateRemoteFeed(visibleProgress: Boolean = false): Boolean
  fun getRemoteFeed(): List<RemoteFeedItem>
  fun getRemotePatches(): List<RemotePatchItem>
  fun getOnRemoteFeedUpdated(): Slot<Unit>
}
