/*
 * Receives events with JSON or typed data; the dump and event-log calls suspend, so callers run
 * them in coroutines.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import kotlinx.serialization.json.JsonObject

/** Where the app's usage statistics go. */
interface StatisticsManager {
  suspend fun forcedDumpJBAnalytics()
  suspend fun openEventLog()
  fun event(event: Event, data: JsonObject)
  fun event(event: Event, data: EventData)
}
