/*
 * Exposes the current disk usage as a state flow, together with an action that empties the
 * download cache.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import kotlinx.coroutines.flow.StateFlow

/** The disk usage of the tools' older builds and of the download cache. */
interface ApplicationDiskUsage {
    val diskUsage: StateFlow<DiskUsage>

    fun clearDownloadCache()
}
