package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
  private val settings: ChannelSettingsManagerBase,
  private val historyHolder: LocalApplicationsHistoryHolder
) {
  fun onAppInstalled(item: LocalFeedItem) {
    LocalApplicationsHistory.addHistoryEntry(historyHolder.getHistory(item.channel), item, HistoryAction.Install)
  }

  fun onAppRemoved(item: LocalFeedItem) {
    historyHolder.deleteEntry(item.channel)
  }

  fun onAppUpdate(newActiveItem: LocalFeedItem) {
    LocalApplicationsHistory.addHistoryEntry(historyHolder.getHistory(newActiveItem.channel), newActiveItem,
                                             HistoryAction.Update)
  }

  fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
    LocalApplicationsHistory.addHistoryEntry(historyHolder.getHistory(rollbackTo.channel), rollbackTo,
                                             if (instant) HistoryAction.Rollback else HistoryAction.Downgrade)
  }
}
