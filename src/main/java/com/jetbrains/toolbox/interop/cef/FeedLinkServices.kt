/*
 * Connects link-driven installs to the UI: the feedjet manager reports the item a link proposes,
 * the proposal is kept and announced as proposeInstall, and the installProposed request installs
 * that item.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import unnamed.UIApiConnector

/** The feed links: a link's one-item feed proposes its tool (sent to the UI), and `installProposed` installs it. */
class FeedLinkServices(
    api: ToolboxNativeApi,
    uiApi: UIApiConnector,
    accounts: AccountServices,
    downloadManager: DownloadManager,
    progressManager: ProgressManager,
    manager: ApplicationManagerImpl,
) {
    val feedjet = FeedjetManagerImpl(SignatureManager(), Capabilities(), downloadManager, progressManager, listOf(manager), manager.notifications)

    @Volatile var proposed: RemoteFeedItem? = null
        private set

    init {
        // Index 0 puts feedjet ahead of the link handlers already registered.
        accounts.linkHandlers.add(0, feedjet)
        feedjet.proposeInstallItem { item ->
            proposed = item
            uiApi.send("proposeInstall", item.toJson())
        }
        api.on("installProposed") {
            // Without a proposal the request answers an error; proposed is cleared only after
            // installFeedjet returns, so a failed install can be asked for again.
            val item = proposed ?: error("No tool was proposed")
            feedjet.installFeedjet(item)
            proposed = null
            item.toJson()
        }
    }
}
