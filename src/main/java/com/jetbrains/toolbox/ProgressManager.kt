/*
 * Hands out ActionProgress handles for titled actions; the implementation builds each one from the
 * title, the type and the cancel flag alone.
 */
package com.jetbrains.toolbox

/** Creates progress handles. */
interface ProgressManager {
    /**
     * Actions cannot be cancelled unless the caller asks for it.
     */
    fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean = false): ActionProgress
}

/** Creates the progress handles of the app's actions. */
class ProgressManagerImpl : ProgressManager {
    override fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean): ActionProgress =
        ActionProgress(title, type, cancelable)
}
