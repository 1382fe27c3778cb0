/*
 * Declares the recorded statistics events as fixed singletons: each group object passes its id to
 * EventGroup, and each Event binds to its enclosing group through this.
 */
package com.jetbrains.toolbox.analytics

/** The statistics events the app records, by group. */
object Counters {
  object Performance : EventGroup("performance") {
    val WindowActivated = Event(this, "window.activated")
    val WindowDeactivated = Event(this, "window.deactivated")
  }

  object ToolAction : EventGroup("tool.action") {
    val Install = Event(this, "install")
    val Update = Event(this, "update")
    val Reinstall = Event(this, "reinstall")
    val Downgrade = Event(this, "downgrade")
    val SkipUpdate = Event(this, "skip.update")
    val Uninstall = Event(this, "uninstall")
    val Rollback = Event(this, "rollback")
  }
}
