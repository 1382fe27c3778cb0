/*
 * Lets other code open links and the event log without knowing OS details.
 */
package com.jetbrains.toolbox

/** Desktop integration seen from the rest of the app. */
interface OSIntegrationManager {
    fun openUrl(url: String)

    fun openEventLog(eventLogPath: String)
}
