/*
 * Converts the path settings stored in SelfSettings into usable paths and back. The install
 * location is stored as null when it equals the default app data directory. Reading maps a null or
 * empty value back to that default, so the default is never stored explicitly. In both stored
 * paths, a leading tilde becomes the home directory's absolute path: for example "~/bin" becomes
 * the home path followed by "/bin".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

const val KEYCHAIN_PROXY_KEY: String = ""

fun SelfSettings.setApplicationInstallDirectory(directory: String) {
    install_location = if (directory != StandardPaths.appLocalDataLocation) {
        directory
    }
    else {
        null
    }
}

fun SelfSettings.getShellLinksFolder(): String? {
    return shellScripts.location.let { folder ->
        if (folder.isNullOrEmpty()) {
            null
        }
        else if (folder.startsWith("~")) {
            StandardPaths
                .home
                .absolutePath + folder.substring(1)
        }
        else {
            folder
        }
    }
}

fun SelfSettings.getApplicationInstallDirectory(): String {
    return install_location.let { folder ->
        if (folder.isNullOrEmpty()) {
            StandardPaths.appLocalDataLocation
        }
        else if (folder.startsWith("~")) {
            StandardPaths
                .home
                .absolutePath + folder.substring(1)
        }
        else {
            folder
        }
    }
}
