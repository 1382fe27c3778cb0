package com.jetbrains.toolbox

/** The app's desktop launchers on Linux. */
class OSLinksLinux {
  companion object {
    /** Absolute path of the app's icon installed under the app data. */
    val iconFilename: String
      get() = (StandardPaths.appLocalDataLocationFile / "icon.png").path
  }
}
