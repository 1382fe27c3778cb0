/*
 * Each read starts a new clock, so keep the lambda. Invoked 1.5 s later, it gives "1500 ms".
 */
package com.jetbrains.toolbox

/** A fresh start time on each read; invoking the value gives the time since, as text. */
val durationTracer: () -> String
    get() {
        val start = System.nanoTime()
        return { "${(System.nanoTime() - start) / 1_000_000} ms" }
    }
