/*
 * Declares the analytics contract: callers add events and snapshots of settings, storage, projects
 * and tools, switch collection on or off, and write the event log or force sending.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.serialization.json.JsonObject

interface JetBrainsAnalytics {

  val logFilePath: String

  fun writeEventLog()

  fun enable(enabled: Boolean)

  fun addEvent(group: String, event: String, data: JsonObject = JsonObject(mapOf()), version: String = "")

  /**
   * Receives both the new and the old settings; forced defaults to false.
   */
  fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

  fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

  fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

  fun forcedSending()

  fun addStorageStates(newStorage: Storage, oldStorage: Storage? = null)

  fun dumpPerformanceToLog(cpuOnly: Boolean = false, onQuit: Boolean = false)

}
