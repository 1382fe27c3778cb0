/*
 * Decides whether the app can update itself, delegating to UpdateManagerLocalApplicationsFilter,
 * which is built once with the app's version as a string.
 */
package com.jetbrains.toolbox

/** The app's own updates: whether the catalogue holds a newer build of the app for the chosen quality. */
class UpdateManagerImpl(
    remotes: RemoteApplicationsAccess,
    settings: SettingsManager,
    capabilities: Capabilities,
) {
    private val filter = UpdateManagerLocalApplicationsFilter(remotes, settings, capabilities, capabilities.appVersion.toString())

    fun check(): UpdateManagerDecision = filter.compute()

    companion object {
        /** The feed's application type of the app itself. */
        const val SELF_APPLICATION_TYPE = "devtools-app"

        // The app recognises itself in the feed only by this exact application type.
        fun isSelf(applicationType: String): Boolean = applicationType == SELF_APPLICATION_TYPE
    }
}
