/*
 * Records Toolbox analytics by turning tool actions such as update, reinstall, downgrade, install,
 * uninstall, rollback, extension use and window activation into JSON payloads for
 * JetBrainsAnalytics.addEvent, keyed by an event's group id and own id. Payload keys and some
 * values come from stringTable, which the companion fills once at class load by XOR-decoding two
 * packed blocks. Construction registers listeners so settings and storage changes reach the
 * analytics backend without further calls. Tool and project statuses, settings states and
 * performance dumps are passed straight through to JetBrainsAnalytics.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.toJsonNode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  settingsManager: SettingsManager,
  storageManager: StorageManager,
  private val jetBrainsAnalytics: JetBrainsAnalytics
) : StatisticsManager {

  companion object {
    // stringTable is decoded once when the class is loaded
    private val stringTable: Array<String> = decodeStringTable()

    /**
     * Fills a 55-slot table: the first block is decoded with key 9 from slot 0, and the next free
     * slot it returns is where the second block, decoded with key 43, begins. The unchecked cast
     * to a non-null array holds only if the two blocks together fill every slot.
     */
    private fun decodeStringTable(): Array<String> {
      val table = arrayOfNulls<String>(55)
      val count = decodeBlock("s\u0001\u000a]\u0004\u0017\u0006t\u000a\u000c[\u000d\u0007\u000at\u0014\u001dI\u001c\u0006/`\u0008\u0015\u0006t\u000a\u000c[\u000d\u0007\u0004l\u000b\u001dM\u0007b\u0011\u000bZ\u000d\u000d\u0004\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u000b`\u0011\u000dG7\u0016\u0000e\u0005\u000dM\u000at\u0014\u001dI\u001c\u0006/`\u0008\u0015\u0008u\u000b&J\u001d\u000a\u001ce\u0004`\u0011\u000dG\u0008q\u0016\u0016\\\u0007\u0000\u001fm\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0005q\u0005\u000dK\u0000\u0006t\u000a\u000c[\u000d\u0007\u0002h\u0000\u000ag\u0016\u0016E7\u0001\u0005h\u0008\u001d\u0004i\u000b\u000a\\\u0008u\u000b&J\u001d\u000a\u001ce\u0006l\u0005\u0017]\u0009\u000f\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006`\u0007\u000dA\u0007\u000d\u0006t\u000a\u000c[\u000d\u0007\u0012l\u0005\u0017]\u0009\u000f\u001cx;\u0010F\u001b\u0017\u0011m\u0008\u001cL\u0004u\u0016\u000cM\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0006s\u0001\u000a]\u0004\u0017\u0009n\u0008\u001dw\u000a\u0016\u0019m\u0000\u0006s\u0001\u000a]\u0004\u0017\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0004u\u000b\u0016D\u0009o\u0001\u000ew\u000a\u0016\u0019m\u0000\u0006t\u000a\u000c[\u000d\u0007\u0006t\u000a\u000c[\u000d\u0007\u0003`\u0014\u0009\u0005g\u0005\u0015[\u000d\u0004u\u000b\u0016D\u0006t\u000a\u000c[\u000d\u0007", 6, 9, table, 0)
      decodeBlock("P2:m/\u0005A32f.\u0007P38i/2!\u0006V(.y/%\u0006V(.y/%\u000aE44g\u0015#'J*?", 5, 43, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Every segment after the first one is preceded by a char holding its length
    private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Returns the slot after the last one written, so a following block can continue from there.
      // After each segment the next char gives the following segment's length and is skipped by
      // offset++. The loop ends once offset reaches the end of the block.
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, toChars(block.substring(offset, offset + length)))
        offset += length
        if (offset >= block.length) return index
        length = block[offset].code
        offset++
      }
    }

    /**
     * Only single-char segments get an extra XOR with 0x79 before the shared decode step; longer
     * segments pass through unchanged.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask picked by its position mod 7, so the mask pattern
     * repeats every seven chars. For key 9, position 0 uses 9 xor 8 = 1 and position 1 uses 9 xor
     * 109 = 100. The result is interned, so equal entries share one String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 8
          1 -> 109
          2 -> 112
          3 -> 33
          4 -> 97
          5 -> 106
          else -> 121
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * The settings listener calls enable only when the statistics flag actually flips, so edits to
   * other settings never toggle analytics.
   */
  init {
    settingsManager.settingsChanged { (oldSettings, newSettings) ->
      if (oldSettings.statistics.enabled != newSettings.statistics.enabled) {
        jetBrainsAnalytics.enable(newSettings.statistics.enabled)
      }
    }

    // Every storage change is forwarded; note the argument order, new state first and old state
    // second.
    storageManager.storageChanged { (oldStorage, newStorage) ->
      jetBrainsAnalytics.addStorageStates(newStorage, oldStorage)
    }
  }

  /**
   * The log is written first and sending is forced afterwards; openEventLog also writes the log
   * before passing eventLogPath to the OS integration.
   */
  override suspend fun forcedDumpJBAnalytics() {
    jetBrainsAnalytics.writeEventLog()
    jetBrainsAnalytics.forcedSending()
  }

  override suspend fun openEventLog() {
    jetBrainsAnalytics.writeEventLog()
    osIntegrationManager.openEventLog(eventLogPath)
  }

  /**
   * Both overloads send the event's group id and own id; the EventData variant wraps its data map
   * in a JsonObject first.
   */
  override fun event(event: Event, data: JsonObject) {
    jetBrainsAnalytics.addEvent(event.group.id, event.id, data)
  }

  override fun event(event: Event, data: EventData) {
    jetBrainsAnalytics.addEvent(event.group.id, event.id, JsonObject(data.data))
  }

  fun dumpPerformanceToLog(cpuOnly: Boolean = false, onQuit: Boolean = false) =
    jetBrainsAnalytics.dumpPerformanceToLog(cpuOnly, onQuit)

  /**
   * Read from JetBrainsAnalytics on every access rather than stored here.
   */
  val eventLogPath get() = jetBrainsAnalytics.logFilePath

  fun event_ManualCheckForUpdates() {
  }

  /**
   * Window activation and deactivation carry no data, only EventData.empty.
   */
  fun event_activateToolboxWindow() = event(Counters.Performance.WindowActivated, EventData.empty)
  fun event_deactivateToolboxWindow() = event(Counters.Performance.WindowDeactivated, EventData.empty)

  fun event_SkipUpdate(
    tool: String,
    fromBuild: String,
    toBuild: String
  ) = event(
    Counters.ToolAction.SkipUpdate, EventData(
      stringTable[41] to tool,
      stringTable[21] to fromBuild,
      stringTable[13] to toBuild
    )
  )

  fun event_UpdateTool(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null,
    isUpdateAll: Boolean = false,
    isAutoUpdate: Boolean = false,
    patch: String? = null
  ) {
    // Boolean flags are sent as one of two table strings, slot 31 when true and slot 46 when
    // false, rather than as JSON booleans. The result and patch keys are added only when non-null,
    // so an absent key means no value was given.
    event(Counters.ToolAction.Update, buildJsonObject {
      put(stringTable[20], id)
      put(stringTable[41], tool)
      put(stringTable[49], stage)
      put(stringTable[21], fromBuild)
      put(stringTable[13], toBuild)
      put(stringTable[2], if (isUpdateAll) stringTable[31] else stringTable[46])
      put(stringTable[11], if (isAutoUpdate) stringTable[31] else stringTable[46])
      result?.let { put(stringTable[38], it.toJsonNode()) }
      patch?.let { put(stringTable[18], it.toJsonNode()) }
    })
  }

  fun event_UpdateLocalTool(
    stage: String,
    id: String,
    tool: String,
    oldBuild: String,
    newBuild: String,
    isUpdateAll: Boolean,
    result: String? = null
  ) {
    // Reinstall reuses the id, tool and stage keys of the update event but stores builds under
    // slots 37 and 42 and the update-all flag under slot 12.
    event(Counters.ToolAction.Reinstall, buildJsonObject {
      put(stringTable[20], id)
      put(stringTable[41], tool)
      put(stringTable[49], stage)
      put(stringTable[37], oldBuild)
      put(stringTable[42], newBuild)
      put(stringTable[12], if (isUpdateAll) stringTable[31] else stringTable[46])
      result?.let { put(stringTable[38], it.toJsonNode()) }
    })
  }

  fun event_UpdateSelf(
    stage: String,
    id: String,
    build: String,
    result: String? = null,
    isAutoUpdate: Boolean = false
  ) {
    // Self-update is logged under the same Update counter as tools, with a fixed tool value from
    // slot 45 and a fixed from-build from slot 5. Its auto-update flag uses the slot 14/24 pair,
    // and the result goes under slot 0 instead of 38.
    event(Counters.ToolAction.Update, buildJsonObject {
      put(stringTable[20], id)
      put(stringTable[41], stringTable[45])
      put(stringTable[49], stage)
      put(stringTable[4], if (isAutoUpdate) stringTable[14] else stringTable[24])
      put(stringTable[21], stringTable[5])
      put(stringTable[13], build)
      result?.let { put(stringTable[0], it.toJsonNode()) }
    })
  }

  fun event_DowngradeTool(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null
  ) {
    // Same keys as a tool update but without the update-all and auto-update flags or a patch.
    event(Counters.ToolAction.Downgrade, buildJsonObject {
      put(stringTable[20], id)
      put(stringTable[41], tool)
      put(stringTable[49], stage)
      put(stringTable[21], fromBuild)
      put(stringTable[13], toBuild)
      result?.let { put(stringTable[38], it.toJsonNode()) }
    })
  }

  fun event_InstallTool(
    stage: String,
    id: String,
    tool: String,
    build: String,
    result: String? = null
  ) {
    // An install records a single build under slot 50 instead of a from/to pair.
    event(Counters.ToolAction.Install, buildJsonObject {
      put(stringTable[20], id)
      put(stringTable[41], tool)
      put(stringTable[49], stage)
      put(stringTable[50], build)
      result?.let { put(stringTable[38], it.toJsonNode()) }
    })
  }

  fun event_UninstallTool(
    tool: String,
    build: String,
    result: String,
    manuallyInstalled: Boolean
  ) {
    // Unlike the update events, result is required here and stored under slot 36, and
    // manuallyInstalled goes in as a Boolean rather than a table string.
    event(
      Counters.ToolAction.Uninstall, EventData(
        stringTable[41] to tool,
        stringTable[50] to build,
        stringTable[36] to result,
        stringTable[30] to manuallyInstalled
      )
    )
  }

  fun event_RollbackTool(
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String
  ) {
    // Rollback uses its own key slots 47, 54 and 23 for tool and builds, sharing only the result
    // key in slot 36 with uninstall.
    event(
      Counters.ToolAction.Rollback, EventData(
        stringTable[47] to tool,
        stringTable[36] to result,
        stringTable[54] to fromBuild,
        stringTable[23] to toBuild
      )
    )
  }

  fun event_ExtensionUsage(
    host: String,
    event: Event,
    protocol: String?,
    action: String?,
    isSuccessful: Boolean
  ) {
    // The caller chooses which Event is recorded; success uses the same 31/46 pair as the other
    // flags, and action and protocol appear only when non-null.
    event(event, buildJsonObject {
      put(stringTable[22], host)
      put(stringTable[51], if (isSuccessful) stringTable[31] else stringTable[46])
      action?.let { put(stringTable[28], it.toJsonNode()) }
      protocol?.let { put(stringTable[15], it.toJsonNode()) }
    })
  }

  /**
   * Status lists go straight to JetBrainsAnalytics rather than through event.
   */
  fun event_ToolsStatuses(
    localEntries: List<ApplicationManagerModelLocalEntry>
  ) = jetBrainsAnalytics.addToolsStatuses(localEntries)

  fun event_ProjectsStatuses(
    projectEntries: List<ApplicationManagerModelProjectEntry>
  ) = jetBrainsAnalytics.addProjectsStatuses(projectEntries)

  /**
   * Parameters are passed new first, then old. This call is separate from the init listener, which
   * only reacts to the statistics flag.
   */
  fun onSettingsChange(
    newSettings: SelfSettings,
    oldSettings: SelfSettings
  ) = jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
}
