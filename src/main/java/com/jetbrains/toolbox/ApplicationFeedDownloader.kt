/*
 * Fetches the tool catalogue and every feed it pulls in, in one download session under a progress
 * that is hidden or shown as inferior. Feeds are processed breadth-first. Each feed gets an
 * optional account token, is downloaded up to a size cap, and is then checked and parsed. Its
 * entries, patches and properties are merged, and the feeds it includes are queued. The result is
 * built only when every feed has succeeded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.download.authorizationHeader
import com.jetbrains.toolbox.download.getTokenOrThrow
import org.tinylog.kotlin.Logger

/**
 * Size cap for each feed download: 64 × 1024 × 1024 = 67,108,864 bytes.
 */
private const val MAX_FEED_SIZE = 64L * 1024 * 1024

/**
 * Downloads the feeds and every feed they include, checks and parses each, and merges their entries,
 * patches and properties. A feed that fails fails the whole update, so the caller keeps what it had.
 */
class ApplicationFeedDownloader(
    private val signatures: SignatureManager,
    private val capabilities: Capabilities,
    private val jba: JetBrainsAccountProviderImpl,
    private val settingsManager: SettingsManagerImpl,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
) {
    suspend fun updateFeeds(feeds: List<FeedLocation>, visibleProgress: Boolean): ApplicationFeedDownloaderResult {
        val session = downloadManager.createSession()
        val progress = progressManager.createProgress(
            "Updating the tools catalogue",
            if (visibleProgress) ActionProgress.ProgressType.INFERIOR else ActionProgress.ProgressType.HIDDEN,
        )
        try {
            val items = mutableListOf<RemoteFeedItem>()
            val patches = mutableListOf<RemotePatchItem>()
            val properties = mutableMapOf<String, String>()
            val queue = ArrayDeque(feeds)
            val seen = mutableSetOf<String>()
            while (queue.isNotEmpty()) {
                val feed = queue.removeFirst()
                // A URL seen before is skipped. A feed listed twice, or two feeds that include
                // each other, are therefore read only once.
                if (!seen.add(feed.url)) continue
                // Only feeds that name an auth get a header. A null token sends the request
                // without one.
                val header = feed.auth?.let { auth -> auth.getTokenOrThrow(session, jba, settingsManager)?.authorizationHeader }
                val (result, data) = session.getAsync(feed.url, null, MAX_FEED_SIZE, progress, header)
                // Any result other than Downloaded, including NotModified, is passed to
                // errorResult with the feed URL.
                if (result !is DownloadResult.Downloaded) errorResult("Cannot download the feed ${feed.url}: $result")
                val parsed = ApplicationFeedJSONLoader(signatures, capabilities).parse(feed.url, data)
                items += parsed.feedItems
                patches += parsed.patches
                // Properties merge by key, so a later feed's value overwrites the value of an
                // earlier one.
                properties += parsed.properties.properties
                queue += parsed.includedFeeds
            }
            Logger.info("Feeds loaded: ${seen.size}, entries: ${items.size}, patches: ${patches.size}")
            // distinct keeps one of each group of equal entries that several feeds listed, in
            // first-seen order.
            return ApplicationFeedDownloaderResult(items.distinct(), patches.distinct(), FeedProperties(properties))
        } finally {
            // The progress ends here even when a download or a parse throws.
            progress.deleteLater()
        }
    }
}
