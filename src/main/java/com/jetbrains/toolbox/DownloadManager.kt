package com.jetbrains.toolbox

import java.io.File

interface DownloadManager {

  /**
   * The folder that stores the downloads.
   */
  val downloadDirectory: File

  /**
   * create a download session
   */
  fun createSession(): DownloadSession

  /**
   * Cleans up the download directory.
   */
  fun cleanupDownloadDirectory(scheduled: Boolean)

  /**
   * Registers a download and returns the progress object for it.
   */
  fun registerDownload(url : String, progress : ActionProgress): ActionProgress
}
