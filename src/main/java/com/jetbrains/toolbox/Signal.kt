/*
 * A Signal owns the listener list and hands out a Slot that can only add to it, so receivers
 * cannot fire events.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** The listening side of a [Signal]: listeners subscribe here. */
interface Slot<T> {
    operator fun invoke(listener: (T) -> Unit)
}

/** An event emitter: invoking it calls every listener registered through its [slot]. */
class Signal<T> {
    /**
     * Copy-on-write lets a listener subscribe during delivery; the delivery already running keeps
     * its snapshot.
     */
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    val slot: Slot<T> = object : Slot<T> {
        override fun invoke(listener: (T) -> Unit) {
            listeners.add(listener)
        }
    }

    operator fun invoke(value: T) {
        for (listener in listeners) {
            try {
                listener(value)
            } catch (e: Exception) {
                // An Exception from one listener is logged and the others are still called; Errors
                // propagate.
                Logger.error(e, "A listener failed")
            }
        }
    }
}

/**
 * Lets a Signal<Unit> fire without an argument.
 */
operator fun Signal<Unit>.invoke() = invoke(Unit)
