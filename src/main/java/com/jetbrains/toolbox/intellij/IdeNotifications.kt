/*
 * After each feed update, decides which running IDEs get a notice and sends each notice at most
 * once for the life of this object. For each local entry, isRunning checks whether a process runs
 * from the channel folder and whether one runs from the current app folder. Sent notices go into a
 * synchronized set, and add returns false for one already there.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.Processes
import java.io.File
import java.util.Collections
import org.tinylog.kotlin.Logger

/**
 * Tells the running IDEs of the installed channels what is due, after each feed change: a newer build
 * of the channel ([IdeUpdateAvailableNotification]), or a restart when the IDE still runs a build the
 * channel has moved past ([IdeRestartAvailableNotification]). Each notification goes out once.
 */
class IdeNotifications(
    private val applicationManager: ApplicationManager,
    private val model: () -> ApplicationManagerModel,
    private val isRunning: (File) -> Boolean = { dir ->
        Processes.scanForProcessesFromPath(listOf(dir.path)) || Processes.scanProcPidCwd(listOf(dir.path))
    }
) {
    private val sent = Collections.synchronizedSet(HashSet<IdeNotification>())

    suspend fun onFeedUpdated() {
        for (entry in model().localEntries) {
            val local = entry.localItem
            if (local.isDetected || !isRunning(local.channel.channelDirectory)) continue
            // A process in the channel folder but not in the current app folder is running an
            // older build, so a restart is due. Otherwise an update is offered only when the entry
            // has one.
            val notification = if (!isRunning(local.applicationDir)) {
                IdeRestartAvailableNotification(applicationManager, local, local.feedItem)
            } else {
                entry.getDefaultUpdateItem()?.let { IdeUpdateAvailableNotification(applicationManager, local, it) } ?: continue
            }
            if (!sent.add(notification)) continue
            Logger.info("Sending $notification")
            notification.doSendNotificationAndWait()
        }
    }
}
