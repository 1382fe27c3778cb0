/*
 * Queues blocks on one daemon thread, so they run in submission order and don't keep the JVM
 * alive; a block's Exception is logged and the queue goes on.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.util.concurrent.Executors

/** Runs blocking work off the caller's thread, one job after the other. */
object WorkerThread {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "worker").apply { isDaemon = true }
    }

    fun runInThread(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (e: Exception) {
                Logger.error(e, "Background work failed")
            }
        }
    }
}
