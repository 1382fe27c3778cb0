/*
 * A coroutine scope that also accepts suspending blocks through releaseFinally.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

internal interface ReleasingCoroutineScope : CoroutineScope {
  fun releaseFinally(block: suspend () -> Unit)
}
