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

/** The app's own updates: whether the catalogue holds a newer build of the app for the chosen quality. */
class UpdateManagerImpl(
    remotes: RemoteApplicationsAccess,
    settings: SettingsManager,
    capabilities: Capabilities,
    currentBuild: String = CURRENT_BUILD,
) {
    private val filter = UpdateManagerLocalApplicationsFilter(remotes, settings, capabilities, currentBuild)

    fun check(): UpdateManagerDecision = filter.compute()

    companion object {
        /** The feed's application type of the app itself. */
        const val SELF_APPLICATION_TYPE = "devtools-app"

        /** This build of the app. */
        const val CURRENT_BUILD = "2.0.0"

        fun isSelf(applicationType: String): Boolean = applicationType == SELF_APPLICATION_TYPE
    }
}
