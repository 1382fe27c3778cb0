/*
 * Events queue in arrival order under a lock on the list, so send and drain may run on different
 * threads.
 */
package unnamed

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray

/** The channel from the backend to the UI: events wait here until the UI drains them. */
class UIApiConnector {
    private val pending = ArrayList<JsonObject>()

    fun send(event: String, data: JsonElement = JsonNull) {
        synchronized(pending) {
            pending.add(JsonObject(mapOf("event" to JsonPrimitive(event), "data" to data)))
        }
    }

    /**
     * Copies and clears under one lock, so an event sent meanwhile lands in the next drain and is
     * never lost.
     */
    fun drain(): JsonArray = synchronized(pending) {
        JsonArray(pending.toList()).also { pending.clear() }
    }
}
