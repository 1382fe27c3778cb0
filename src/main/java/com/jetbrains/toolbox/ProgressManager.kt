package com.jetbrains.toolbox

import java.util.concurrent.CopyOnWriteArrayList

/** Creates progress handles. */
interface ProgressManager {
    fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean = false): ActionProgress
}

/** Keeps the live visible progresses until they end, for the UI. */
class ProgressManagerImpl : ProgressManager {
    private val live = CopyOnWriteArrayList<ActionProgress>()

    val progresses: List<ActionProgress> get() = live.toList()

    override fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean): ActionProgress {
        val progress = ActionProgress(title, type, cancelable)
        if (type != ActionProgress.ProgressType.HIDDEN) {
            live += progress
            progress.destroyed { live.remove(progress) }
        }
        return progress
    }
}
