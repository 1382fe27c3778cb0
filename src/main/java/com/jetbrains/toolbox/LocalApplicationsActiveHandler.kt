/*
 * Turns application lifecycle events into records in the per-channel history kept by the history
 * holder. Install, update and rollback each append an entry with a matching action, while removal
 * deletes the channel's entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
  private val settings: ChannelSettingsManagerBase,
  private val historyHolder: LocalApplicationsHistoryHolder
) {
  fun onAppInstalled(item: LocalFeedItem) {
    historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
  }

  fun onAppRemoved(item: LocalFeedItem) {
    // Removal does not append a record; it deletes the whole channel entry.
    historyHolder.deleteEntry(item.channel)
  }

  fun onAppUpdate(newActiveItem: LocalFeedItem) {
    historyHolder.getHistory(newActiveItem.channel).addHistoryEntry(newActiveItem, HistoryAction.Update)
  }

  /**
   * The entry is stored under the target item's channel with the target item, as Rollback when
   * instant is true and as Downgrade otherwise.
   */
  fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
    historyHolder.getHistory(rollbackTo.channel).addHistoryEntry(rollbackTo,
                                             if (instant) HistoryAction.Rollback else HistoryAction.Downgrade)
  }
}
