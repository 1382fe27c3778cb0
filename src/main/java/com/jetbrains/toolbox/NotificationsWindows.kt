/*
 * Turns notification calls into messages sent to the UI through UIApiConnector. Info and error
 * messages share notify, which sends the kind, the default title and the text. The update count
 * and the progress each go out as their own message.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import unnamed.UIApiConnector

/** Windows: the UI shows the messages as toasts and the count and progress on the taskbar button. */
class NotificationsWindows(private val uiApi: UIApiConnector) : Notifications {

  override suspend fun showInfoMessage(message: String) = notify("info", message)

  override suspend fun showErrorMessage(message: String) = notify("error", message)

  private fun notify(kind: String, message: String) {
    uiApi.send("notification", JsonObject(mapOf(
      "kind" to JsonPrimitive(kind),
      "title" to JsonPrimitive(Notifications.defaultTitle),
      "message" to JsonPrimitive(message))))
  }

  override fun setUpdatesCount(count: Long) {
    uiApi.send("updatesCount", JsonPrimitive(count))
  }

  override fun setProgress(progress: ProgressData) {
    // The progress type is sent as its enum name, and the current and total steps as given.
    uiApi.send("progress", JsonObject(mapOf(
      "type" to JsonPrimitive(progress.progressType.name),
      "current" to JsonPrimitive(progress.currentStep),
      "total" to JsonPrimitive(progress.totalSteps))))
  }
}
