/*
 * Caches a suspending computation's result for TTL, eight hours by default, and a mutex makes
 * concurrent callers wait for one computation.
 */
package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CachedValue<T>(private val TTL: Duration = Duration.ofHours(8),
                              private val computeValue: suspend () -> T) {
  private val mutex = Mutex()

  private var value: T? = null
  private var lastUpdated: Instant = Instant.MIN

  suspend fun await(): T {
    return getOrCompute()
  }

  private suspend fun getOrCompute(): T = mutex.withLock {
    value.let {
      // A null value, including a computed null, is recomputed, as is one past TTL; if
      // computeValue throws, value stays null.
      if (it != null && lastUpdated.plus(TTL) > Instant.now()) {
        return it
      }
    }

    value = null
    val newValue = computeValue()
    lastUpdated = Instant.now()
    value = newValue
    return newValue
  }
}
