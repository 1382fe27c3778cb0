/*
 * Declares the two tool actions, update and activate, that code outside the UI can start.
 */
package com.jetbrains.toolbox

/** The tool actions behind the UI that other parts start. */
interface ApplicationManager {
    suspend fun updateApplication(applicationType: String, channelId: String)
    suspend fun activateApplication(applicationType: String, channelId: String, projectPath: String?)
}
