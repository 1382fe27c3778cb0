/*
 * Builds usage events as JSON objects, in addEvent and in the helpers that compare settings,
 * storage, projects and tools. New events wait in pending until writeEventLog appends them to the
 * file and moves them to unsent. Events leave unsent only after a forcedSending POST gets a 2xx
 * reply. The lock guards both lists and the enabled flag, and disabling drops both lists.
 * dumpPerformanceToLog writes only to the application log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.util.FileUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger
import java.io.File
import java.lang.management.ManagementFactory
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/**
 * Records usage statistics, while they are enabled, as JSON lines in the event log file,
 * and sends the recorded events to the statistics service.
 */
class EventLogAnalytics(
  enabled: Boolean,
  private val recorderId: String,
  private val deviceId: String,
  private val logFile: File = logsDirectory / "events.log",
) : JetBrainsAnalytics {
  private val lock = Any()
  /**
   * Volatile, so addEvent can skip building a line without taking the lock. It checks again under
   * the lock, so an event that races a disable is dropped.
   */
  @Volatile private var enabled = enabled
  private val pending = mutableListOf<JsonObject>()
  /**
   * Events already written to the file but not yet accepted by the service. They stay here until a
   * send succeeds.
   */
  private val unsent = mutableListOf<JsonObject>()

  override val logFilePath: String get() = logFile.path

  override fun writeEventLog() {
    // The queue is drained under the lock, but the file is written outside it, so disk I/O never
    // blocks addEvent. A failed write still leaves the events in unsent.
    val lines = synchronized(lock) { pending.toList().also { pending.clear(); unsent += it } }
    if (lines.isEmpty()) return
    try {
      logFile.parentFile?.mkdirs()
      // Each event becomes one JSON line, so three queued events append three lines.
      logFile.appendText(lines.joinToString("") { "$it\n" })
    } catch (e: Exception) {
      Logger.warn(e, "Cannot write the event log $logFile")
    }
  }

  override fun enable(enabled: Boolean) {
    Logger.info("Usage statistics ${if (enabled) STATE_ENABLED else STATE_DISABLED}")
    synchronized(lock) {
      this.enabled = enabled
      if (!enabled) {
        pending.clear()
        unsent.clear()
      }
    }
  }

  override fun addEvent(group: String, event: String, data: JsonObject, version: String) {
    if (!enabled) return
    val line = buildJsonObject {
      put("time", Instant.now().toString())
      put("group", group)
      put("event", event)
      if (version.isNotEmpty()) put("version", version)
      put("os", OSversionForStatistics)
      put("recorder", recorderId)
      put("device", deviceId)
      put("data", data)
    }
    synchronized(lock) { if (enabled) pending += line }
  }

  override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
    fun state(field: String, new: Boolean, old: Boolean) {
      // With forced set, every field is recorded. Otherwise only changed fields are, so turning
      // runOnStartup on alone gives one event with the value enabled.
      if (forced || new != old) {
        addEvent(SETTINGS_GROUP, STATE_EVENT, buildJsonObject {
          put(FIELD, field)
          put(VALUE, if (new) STATE_ENABLED else STATE_DISABLED)
        })
      }
    }
    state(SETTINGS_AUTOUPDATE_SELF_FIELD, newSettings.update.installAutomatically, oldSettings.update.installAutomatically)
    state(SETTINGS_AUTORUN_FIELD, newSettings.runOnStartup, oldSettings.runOnStartup)
    // Shell scripts and the custom install location count as enabled when their location is set.
    state(SETTINGS_SHELL_SCRIPTS_FIELD, newSettings.shellScripts.location != null, oldSettings.shellScripts.location != null)
    state(SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD, newSettings.install_location != null, oldSettings.install_location != null)
  }

  override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
    addEvent("projects", STATE_EVENT, buildJsonObject {
      put("count", projectEntries.size)
      // One projects event carries the total, the number of favourites and the number of projects
      // with VCS info.
      put("favorite", projectEntries.count { it.project.favorite })
      put("vcs", projectEntries.count { it.project.vcsInfo.isNotEmpty() })
    })
  }

  override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    for (entry in localEntries) {
      // One event per channel, reporting the build of its root item.
      addEvent("tools", STATE_EVENT, buildJsonObject {
        put("tool", entry.applicationType)
        put("channel", entry.channelId)
        put("build", entry.rootItem.build)
        put("detected", entry.isDetected)
        put("auto_update", entry.hasAutoUpdate())
      })
    }
  }

  override fun forcedSending() {
    // Nothing is sent while disabled. Only written events are sent, not those still in pending.
    val events = synchronized(lock) { if (enabled) unsent.toList() else emptyList() }
    if (events.isEmpty()) return
    // The body is a device ID plus an array of the events.
    val body = JsonObject(mapOf("device" to JsonPrimitive(deviceId), "events" to JsonArray(events))).toString().toByteArray()
    try {
      val connection = URL(serverUrl(FUS_ASSISTANT_URL)).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(body) }
      val code = connection.responseCode
      connection.disconnect()
      // A non-2xx code goes to the catch, which keeps the events for the next send.
      if (code !in 200..299) throw IllegalStateException("HTTP $code")
      // Only the events that were sent are removed. Events written during the request stay in
      // unsent.
      synchronized(lock) { unsent.removeAll(events.toSet()) }
      Logger.info("Sent ${events.size} statistics events")
    } catch (e: Exception) {
      Logger.warn("Cannot send statistics events: ${e.message}")
    }
  }

  override fun addStorageStates(newStorage: Storage, oldStorage: Storage?) {
    // With no earlier storage, the state is always recorded. After that, it is recorded only when
    // acceptance flips, and the policy version goes with it as the event version.
    if (oldStorage != null && newStorage.privacyPolicyAccepted == oldStorage.privacyPolicyAccepted) return
    addEvent("privacy", STATE_EVENT, buildJsonObject {
      put(VALUE, if (newStorage.privacyPolicyAccepted) STATE_ENABLED else STATE_DISABLED)
    }, newStorage.privacyPolicyVersion)
  }

  override fun dumpPerformanceToLog(cpuOnly: Boolean, onQuit: Boolean) {
    // CPU time is -1 when the JVM's bean lacks processCpuTime. Nanoseconds become milliseconds, so
    // 2,500,000,000 gives 2500.
    val cpuMillis = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)
      ?.processCpuTime?.div(1_000_000) ?: -1
    val line = StringBuilder("Performance${if (onQuit) " on quit" else ""}: cpu ${cpuMillis} ms")
    if (!cpuOnly) {
      val runtime = Runtime.getRuntime()
      // Used heap is total memory minus free memory, in whole FileUtil.MB units.
      val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / FileUtil.MB
      line.append(", heap ${usedMb}/${runtime.maxMemory() / FileUtil.MB} MB, threads ${Thread.activeCount()}")
      line.append(", uptime ${ManagementFactory.getRuntimeMXBean().uptime / 1000} s")
    }
    Logger.info(line.toString())
  }

  private companion object {
    const val SETTINGS_GROUP = "settings"
    const val STATE_EVENT = "state"
    const val FIELD = "field"
    const val VALUE = "value"
  }
}
