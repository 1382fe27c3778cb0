/*
 * Looks for .app bundles in /Applications and in the home Applications folder, and passes each one
 * whose name passes the name check to the base scanner.
 */
package com.jetbrains.toolbox

import java.io.File

/** Finds tools in the macOS application folders. */
class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
    override fun scan() {
        val folders = listOf(File("/Applications"), StandardPaths.home / "Applications")
        for (folder in folders) {
            // listFiles returns null for a missing folder, which is skipped. Sorting by name keeps
            // the scan order repeatable.
            val bundles = folder.listFiles { f -> f.isDirectory && f.name.endsWith(".app") } ?: continue
            for (bundle in bundles.sortedBy { it.name }) {
                if (!canBeIntelliJApplicationName(bundle.name)) continue
                scanApplicationByInstallDir(bundle.absolutePath)
            }
        }
    }
}
