/*
 * Picks the detected tools that a local entry can be opened in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

/** The .NET tools' installer: which detected hosts an entry opens in. */
object ReSharperInstaller {
    /** Detected hosts to offer as open targets of an entry with a .NET-tools section; empty for other entries. */
    fun getOpenFeedItems(
        feed: List<LocalFeedItem>,
        entry: ApplicationManagerModelLocalEntry,
    ): Collection<LocalFeedItem> {
        if (entry.localItem.feedItem.resharper == null) return emptyList()
        // A tool qualifies when it is detected and its channel's application type begins with the
        // entry's application type; all other items are left out.
        return feed.filter { it.isDetected && it.channel.applicationType.startsWith(entry.applicationType) }
    }
}
