/*
 * Holds the proposed remote feed item in a Slot for other code.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Proposes the tool of a one-item feed that a link named. */
interface FeedjetManager {
    val proposeInstallItem: Slot<RemoteFeedItem>
}
