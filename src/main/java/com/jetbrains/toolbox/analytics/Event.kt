package com.jetbrains.toolbox.analytics

/** A group of statistics events; its id names the group in the event log. */
open class EventGroup(val id: String)

/** One kind of statistics event: its group and its own id. */
class Event(val group: EventGroup, val id: String)
