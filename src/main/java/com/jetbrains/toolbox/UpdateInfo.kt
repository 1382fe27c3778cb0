package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.serialization.Serializable

/** The update channels offered for the app's own updates. */
@Serializable
data class SelfUpdateFilter(val qualities: List<ApplicationQuality>)

/** The self-update model shown in the UI. */
@Serializable
data class UpdateInfo(
    val available: Boolean,
    val build: String?,
    val whatsNew: String?,
    val readyToRestart: Boolean,
    val compatibilityIssues: List<String>,
    val filter: SelfUpdateFilter,
    val currentItem: RemoteFeedItem?,
)
