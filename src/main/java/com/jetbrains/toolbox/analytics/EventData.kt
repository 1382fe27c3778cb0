/*
 * Builds a statistics event's fields as a map of JSON values from key-value pairs.
 */
package com.jetbrains.toolbox.analytics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The fields of one statistics event, as JSON values. */
class EventData(vararg pairs: Pair<String, Any>) {
  /**
   * Booleans and numbers stay typed and other values become their toString text; a repeated key
   * keeps its last value.
   */
  val data: Map<String, JsonElement> = pairs.associate { (key, value) ->
    key to when (value) {
      is JsonElement -> value
      is Boolean -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      else -> JsonPrimitive(value.toString())
    }
  }

  companion object {
    val empty = EventData()
  }
}
