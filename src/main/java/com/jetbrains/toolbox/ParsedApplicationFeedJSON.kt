package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

/** One feed URL and the authentication its download needs. */
data class FeedLocation(val url: String, val auth: Authenticator? = null)

/** The name-to-value "properties" block of a feed. */
data class FeedProperties(val properties: Map<String, String>)

/** One feed after its signature check and parsing. */
data class ParsedApplicationFeedJSON(
    val feedGenerationTime: String,
    val includedFeeds: List<FeedLocation>,
    val feedItems: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val properties: FeedProperties,
)
