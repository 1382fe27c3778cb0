package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/**
 * Holds the local and remote application entries of the application manager.
 */
class ApplicationManagerModel(
        val localEntries: List<ApplicationManagerModelLocalEntry>,
        val remoteEntries: List<ApplicationManagerModelRemoteEntry>,
) {

  /**
   * Returns a representation in terms of [ModelJson].
   */
  fun toJSON(pending: ApplicationPendingActions): ModelJson {
    val (detectedApplications, pseudoInstalledApplications) = localEntries.partition { it.localItem.isDetected }
    val (onlineApplications, offlineApplications) = pseudoInstalledApplications.partition { it.localItem.feedItem.isOnline() }

    return ModelJson(
            offlineApplications.map { it.toJSON(pending) },
            onlineApplications.map { it.toJSON(pending) },
            detectedApplications.map { it.toJSON(pending) },
            remoteEntries.map { it.toJSON() }
    )
  }

  /**
   * Returns the number of local entries that have a default update.
   * @see com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry.getDefaultUpdateItem
   * @return the number of updates to be installed
   */
  fun getDefaultUpdatesCount() = if (localEntries.isNotEmpty()) {
    localEntries.count { it.getDefaultUpdateItem() != null }
  } else 0

  /**
   * Returns the list of local representations (installations) of the IDEs.
   */
  fun getLocalItems(): List<LocalFeedItem> {
    return localEntries.map { it.localItem }
  }

  /**
   * Finds a [ApplicationManagerModelLocalEntry] by IDE family name and its update channel.
   * @param applicationType product family name
   * @param channelId id of the update channel
   * @return model for the given IDE family and its update channel, or null if not found
   */
  fun findLocalEntry(applicationType: String, channelId: String) =
          localEntries.find { it.applicationType == applicationType && it.channelId == channelId }

  /**
   * Finds the remote feed entry by IDE family name.
   *
   * @param applicationType IDE family name used as the category in the feed.
   * @return the remote feed entry for the given IDE family, or null if not found
   */
  fun findRemoteEntry(applicationType: String) =
          remoteEntries.find { it.getApplicationType() == applicationType }

}
