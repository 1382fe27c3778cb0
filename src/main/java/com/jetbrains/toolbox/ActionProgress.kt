/*
 * Holds the live state of one action, which the worker writes while a reporter on another thread
 * reads it, so every field is volatile. reset starts a new phase, and update only changes the
 * caption and cancelability. cancel sets a flag that the worker has to poll. deleteLater ends the
 * progress by firing destroyed.
 */
package com.jetbrains.toolbox

/** The two-line caption of a progress. */
data class ActionProgressTitle(val title: String, val subtitle: String)

/** The progress of one user-visible action; instances come from [ProgressManager.createProgress]. */
class ActionProgress(title: String, type: ProgressType, cancelable: Boolean) {
    enum class ProgressType { NORMAL, INDETERMINATE, INFERIOR, HIDDEN }

    @Volatile var type: ProgressType = type
        private set
    @Volatile var title: ActionProgressTitle = ActionProgressTitle(title, "")
        private set
    @Volatile var cancelable: Boolean = cancelable
        private set
    @Volatile var total: Long = 0
        private set
    /** The work done so far, in the unit of [total] (bytes for a download). */
    @Volatile var done: Long = 0

    @Volatile var isCancelled: Boolean = false
        private set

    private val destroyedSignal = Signal<Unit>()
    val destroyed: Slot<Unit> = destroyedSignal.slot
    @Volatile private var deleted = false

    /**
     * Sets done back to 0 so that done/total restarts against the new total, for example 0 of 500
     * bytes.
     */
    fun reset(type: ProgressType, total: Long, title: ActionProgressTitle, cancelable: Boolean = true) {
        this.type = type
        this.total = total
        this.done = 0
        this.title = title
        this.cancelable = cancelable
    }

    fun update(title: ActionProgressTitle, cancelable: Boolean = true) {
        this.title = title
        this.cancelable = cancelable
    }

    fun cancel() {
        // A cancel on a progress that is not cancelable is ignored, and isCancelled never returns
        // to false, not even through reset.
        if (cancelable) isCancelled = true
    }

    /** Ends the action: listeners of [destroyed] hear it once. */
    fun deleteLater() {
        // The deleted flag makes every later call do nothing, so listeners of destroyed run at
        // most once.
        if (deleted) return
        deleted = true
        destroyedSignal()
    }
}
