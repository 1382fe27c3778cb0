package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Fallback instance of [Notifications] that only writes messages to the log.
 */
class LoggingNotifications : Notifications {
  override suspend fun showInfoMessage(message: String) {
    Logger.info(message)
  }

  override suspend fun showErrorMessage(message: String) {
    Logger.error(message)
  }

  override fun setUpdatesCount(count: Long) {
    // do nothing
  }

  override fun setProgress(progress: ProgressData) {
    // do nothing
  }
}
