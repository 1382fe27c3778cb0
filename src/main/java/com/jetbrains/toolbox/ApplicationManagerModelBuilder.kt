/*
 * Assembles an ApplicationManagerModel from the local feeds (installed, detected, installing), the
 * remote feed, remote patches and the settings section providers. buildModel creates two fresh
 * lists, one of local entries and one of remote entries. It passes them through a fixed sequence
 * of private passes, each of which changes them in place. Local entries are created first and then
 * given their installing state, channel settings, history and settings models; remote items are
 * then merged into entries or grouped into new remote entries, patches and open items are
 * attached, and both lists are sorted. Text for the log messages comes from a table built once
 * when the companion object is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * settingsManager supplies ordering indexes, channelSettings and historyHolder supply per-channel
 * settings and history, and locals reports whether a channel is installing.
 */
class ApplicationManagerModelBuilder(private val settingsManager: SettingsManager,
                                     private val channelSettings: ChannelSettingsManagerBase,
                                     private val historyHolder: LocalApplicationsHistoryHolder,
                                     private val locals: LocalChannelProvider) {

  /**
   * The order of the passes matters: setSettingsModel skips entries by the installing flag that
   * loadLocalSettingsAndHistory sets, scanRemoteItems reads the root item after setRootFeedItem
   * has run, and the sorting passes run last so they see every item.
   */
  fun buildModel(remoteFeed: List<RemoteFeedItem>,
                 remotePatches: List<RemotePatchItem>,
                 localInstallingItems: List<LocalFeedItem>,
                 localInstalledFeed: List<LocalFeedItem>,
                 localDetectedFeed: List<LocalFeedItem>,
                 fullLocalDetectedFeed: List<LocalFeedItem>, settingsModelSectionProviders: List<SettingsModelSectionProvider>): ApplicationManagerModel {
    val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
    val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()
    // Installed items are scanned before detected ones, so when a detected item arrives, any
    // managed entry of the same type already exists for the promote-uninstall check.
    scanInstalledApps(localInstalledFeed, myInstalledEntries, settingsManager)
    scanInstalledApps(localDetectedFeed, myInstalledEntries, settingsManager)
    // Installing items always become new entries, with no attempt to merge them into existing
    // ones.
    scanInstallingApps(localInstallingItems, myInstalledEntries)
    loadLocalSettingsAndHistory(myInstalledEntries)
    setSettingsModel(settingsModelSectionProviders, myInstalledEntries)
    scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
    resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
    // Uses the full detected feed, not the localDetectedFeed that was used to create entries.
    setOpenItems(fullLocalDetectedFeed, myInstalledEntries)
    finalizeLocals(myInstalledEntries)
    finalizeRemotes(myRemoteEntries)
    return ApplicationManagerModel(myInstalledEntries, myRemoteEntries)
  }

  private fun setOpenItems(localDetectedFeed: List<LocalFeedItem>,
                           myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (entry in myInstalledEntries) {
      val openFeedItems = ArrayList<LocalFeedItem>()
      openFeedItems.addAll(ReSharperInstaller.getOpenFeedItems(localDetectedFeed, entry))
      if (openFeedItems.isEmpty())
        openFeedItems.add(entry.localItem)
      entry.setOpenItems(openFeedItems)
    }
  }

  private fun resolvePatches(localItems: List<LocalFeedItem>,
                             patches: List<RemotePatchItem>,
                             myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
                             myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
    for (entry in myInstalledEntries) {
      // Each entry gets its own graph, built from the same full list of installed items and all
      // patches.
      entry.setPatches(ApplicationPackagePatchesGraph(localItems, patches))
    }
  }

  private fun scanRemoteItems(remoteFeed: List<RemoteFeedItem>,
                              myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
                              myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
    // Sorting first means that among items sharing a type, quality order and version order, the
    // one that sorts first is kept and typeMet skips the rest.
    val items = remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)
    val typeMet = mutableSetOf<Pair<String, Pair<Int, Int>>>()
    for (item in items) {
      // Items whose expiration date is already past are dropped; a null date never expires.
      if (item.expirationDate != null && item.expirationDate.compareTo(Instant.now()) < 0) continue
      val typeAndOrder = Pair(item.applicationType, Pair(item.qualityOrder(), item.versionOrder()))
      if (typeMet.contains(typeAndOrder)) continue
      typeMet.add(typeAndOrder)
      var included = false
      for (entry in myInstalledEntries) {
        // Kotlin's Boolean or does not short-circuit, so every entry's includeRemoteItem runs even
        // after one has accepted the item.
        included = included or entry.includeRemoteItem(item)
      }

      for (entry in myRemoteEntries) {
        included = included or entry.includeRemoteItem(item)
      }

      // An item that no entry accepts starts a new remote entry, and later items are also offered
      // to that entry.
      if (!included) myRemoteEntries.add(ApplicationManagerModelRemoteEntry(item))
    }

    // Remote entries are sorted here, before the reinstall lookups, and again in finalizeRemotes.
    for (current in myRemoteEntries) {
      current.sortItems()
    }

    for (current in myInstalledEntries) {
      for (remoteEntry in myRemoteEntries) {
        if (remoteEntry.getApplicationType() != current.applicationType) continue

        // Only detected entries look for a reinstall item matching their root item's build; every
        // remote entry of the same type is told the installed build.
        if (current.isDetected) {
          val reinstallItem = remoteEntry.findReinstallItem(current.rootItem.build)
          if (reinstallItem != null) {
            current.addReinstallItem(reinstallItem)
          }
        }

        remoteEntry.markInstalledBuild(current.localItem.build)
      }
    }
  }

  private fun setSettingsModel(settingsModelSectionProviders: List<SettingsModelSectionProvider>, myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (current in myInstalledEntries) {
      // Detected and installing entries get no settings model; this relies on setInstalling having
      // already run in loadLocalSettingsAndHistory.
      if (current.isDetected || current.isInstalling()) continue
      val channel = current.channel
      val settingsModel = ToolSettingsModel()
      for (provider in settingsModelSectionProviders) {
        try {
          provider.generateModelSettingsSection(current.localItem, settingsModel)
        } catch (e: Throwable) {
          Logger.error("${decodedStrings[7]}$provider${decodedStrings[18]}$channel${decodedStrings[1]}${e.message}")
        }
      }
      current.setSettingsModel(settingsModel)
    }
  }

  private fun loadLocalSettingsAndHistory(myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (current in myInstalledEntries) {
      val channel = current.channel
      Logger.info("${decodedStrings[12]}$channel${decodedStrings[0]}${current.installedItems.size}")
      current.setInstalling(locals.isInstalling(current.channel))

      // Detected entries load no channel settings and pass null to loadSettings; a load failure
      // falls back to default ChannelSettings filtered by the entry's application type.
      val settings = if (!current.isDetected) {
        try {
          channelSettings.loadChannelSettings(channel)
        } catch (e: Throwable) {
          Logger.error(e, "${decodedStrings[13]}$channel${decodedStrings[17]}${e.message}${decodedStrings[15]}")
          ChannelSettings(UpdateFilter(current.applicationType))
        }
      } else {
        null
      }
      val history = historyHolder.getHistory(current.channel)
      // The same history sets the root feed item and is then loaded, after the settings.
      current.setRootFeedItem(history)
      current.loadSettings(settings)
      current.loadHistory(history)
    }
  }

  private fun finalizeLocals(entries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (current in entries) {
      current.sortItems()
    }
    // Items are sorted inside each entry before the entries themselves are ordered with
    // compareForFeed.
    entries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
  }

  private fun finalizeRemotes(entries: MutableList<ApplicationManagerModelRemoteEntry>) {
    for (current in entries) {
      current.sortItems()
    }
    entries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
  }

  private fun scanInstalledApps(localFeed: List<LocalFeedItem>,
                                myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
                                settingsManager: SettingsManager) {
    for (item in localFeed) {
      var included = false
      var promoteUninstall = false
      // The non-short-circuit or offers the item to every existing entry through includeLocalItem.
      for (entry in myInstalledEntries) {
        included = included or entry.includeLocalItem(item)
        // Becomes true when any non-detected entry has the same application type.
        promoteUninstall =
          promoteUninstall or (entry.applicationType == item.applicationType && !entry.isDetected)
      }

      if (!included) {
        // The ordering index comes from the settings, keyed by application type and channel id.
        val orderIndex = settingsManager.getSettings().getOrderingIndex(item.applicationType, item.channelId)
        val entry = ApplicationManagerModelLocalEntry(item)
        entry.index = orderIndex
        // Only a detected item gets the flag, for example a detected app whose type already has a
        // managed entry from the installed feed.
        entry.setPromoteUninstall(promoteUninstall && item.isDetected)
        myInstalledEntries.add(entry)
      }
    }
  }

  private fun scanInstallingApps(installing: List<LocalFeedItem>, myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (item in installing) {
      val entry = ApplicationManagerModelLocalEntry(item)
      entry.index = settingsManager.getSettings().getOrderingIndex(item.applicationType, item.channelId)
      myInstalledEntries.add(entry)
    }
  }

  companion object {
    /**
     * Built once when the companion is initialised; holds the text fragments spliced into the log
     * messages above, indexed by position.
     */
    private val decodedStrings: Array<String?> = decodeAll()

    // Each block is a run of segments; every segment after the first is preceded by a char holding its length.
    private fun decodeAll(): Array<String?> {
      val strings = arrayOfNulls<String>(19)
      // count runs across both blocks, filling slots in the order the segments appear.
      var count = 0
      // Each triple holds an encoded block, its XOR key and the length of its first segment.
      for ((encoded, key, firstLength) in listOf(Triple("LR<JM\u0013)\u0013R1Q\u0004\u001b\$\u0013\u0019~KL\u001a?\u0005H~\u0009@\u0014?VH\u001a)ZR\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004M\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004L\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004K\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004J\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004I\u00113\u0017*KM\u0011*\u0013R-ZG\u000b\$\u000f\u001c~\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004G\u000d\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004F\u000e\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004N}\u000e\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004N|\u0010,\u001d?[M\u0011*@\u00116^J\u0011(\u000cR\u0018#\u00130QK\u000bm\u000c\u001d?[\u0004\u000c(\u0014\u00067QC\u000cm\u000f\u0014~\u000e\u0015\u001c+LA\u001bm\u0014\u0017&K\u0004Ny\u0010LR+LM\u0011*@\u0016;YE\u000a!\u0014\u0001", 68, 24), Triple("ZS\u0002\u0015\u001d\u0014\u000f[p\u0019\u0007Uf\u000f[~\u0002KSjNS\u007f\u0015\u0007\u0010", 11, 2))) {
        var start = 0
        var length = firstLength
        while (true) {
          strings[count++] = decodeString(key, toObfuscatedChars(encoded.substring(start, start + length)))
          start += length
          if (start >= encoded.length) break
          // The char after a segment holds the next segment's length as its code, and is itself
          // skipped.
          length = encoded[start].code
          start++
        }
      }
      return strings
    }

    private fun toObfuscatedChars(encoded: String): CharArray = encoded.toCharArray().also {
      // A one-character segment has its first char XORed with 9 before the main decoding.
      if (encoded.toCharArray().size < 2) {
        it[0] = (it[0].code xor 9).toChar()
      }
    }

    /**
     * Each char is XORed with the key combined with one of seven constants, picked by index mod 7;
     * for example, at index 8 with key 11 the mask is 11 xor 54 = 61. The result is interned.
     */
    private fun decodeString(i: Int, obfuscatedCharacters: CharArray): String = String(obfuscatedCharacters.apply {
      for (j in this.indices) {
        this[j] = (this[j].code xor (i xor when (j % 7) {
          0 -> 36
          1 -> 54
          2 -> 26
          3 -> 123
          4 -> 96
          5 -> 59
          else -> 9
        })).toChar()
      }
    }).intern()
  }
}
