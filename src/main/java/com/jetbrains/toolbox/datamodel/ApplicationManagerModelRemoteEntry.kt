/*
 * Groups remote feed items of one application type into one entry and keeps the state derived from
 * them. Items enter through the constructor and includeRemoteItem. setPatches, markInstalledBuild
 * and addLicenseRestrictions then attach patches, installed builds and license data. sortItems
 * picks the root item, which drives the license default, toJSON and feed ordering, and toJSON's
 * model also backs equals and hashCode.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.isValid
import java.time.Instant

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {
    private val myApplicationType: String = item.applicationType
    private var myRootItem: RemoteFeedItem = item
    private val myAllRemoteItems = mutableListOf<RemoteFeedItem>()
    private val myPatches = mutableMapOf<String, InstallPatchSequence>()
    private var myLicenseState: LicenseState = LicenseState.UNKNOWN
    private var myFallbackDate: Instant = Instant.EPOCH
    private val myInstalledBuilds: MutableSet<String> = mutableSetOf()

    init {
        // The constructor item always matches myApplicationType, so the list starts with it.
        includeRemoteItem(item)
    }

    /**
     * Returns false for another application type; the same item passed twice is stored twice.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        if (myApplicationType != item.applicationType)
            return false
        myAllRemoteItems.add(item)
        return true
    }

    fun markInstalledBuild(build: String) {
        myInstalledBuilds.add(build)
    }

    /**
     * Only builds for which the graph returns a sequence get an entry, and entries from earlier
     * calls stay, so call it after all items are included.
     */
    fun setPatches(graph: ApplicationPackagePatchesGraph) {
        for (item in myAllRemoteItems) {
            val patches = graph.select(item) ?: continue
            myPatches[item.build] = patches
        }
    }

    /**
     * The default is computed at call time from the current root item, so it depends on whether
     * sortItems ran first; an invalid fallback keeps the previous date.
     */
    fun addLicenseRestrictions(licenseState: LicenseState = if (myRootItem.licensing?.required == true) LicenseState.NO_LICENSE else LicenseState.NOT_REQUIRED,
                               fallback: Instant = Instant.EPOCH) {
        myLicenseState = licenseState
        if (fallback.isValid()) {
            myFallbackDate = fallback
        }
    }

    fun getLicenseState(): LicenseState = myLicenseState

    fun sortItems() {
        // The root is chosen by quality and version before the list is reordered by version alone.
        myRootItem = myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion) ?: return
        myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)
    }

    /**
     * Uses the first item with a matching type and build; null when none matches.
     */
    fun findInstallItem(targetChannel: LocalChannel?, applicationType: String, build: String): InstallItem? {
        for (item in myAllRemoteItems) {
            if (item.applicationType == applicationType && item.build == build) {
                return findInstallItem(targetChannel, item)
            }
        }
        return null
    }

    fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem {
        // Patches are null when setPatches stored none for this build.
        return InstallItem(targetChannel, item, myPatches[item.build])
    }

    fun getRootItem() = myRootItem
    fun getApplicationType() = myApplicationType
    fun getRemoteItems(): List<RemoteFeedItem> = myAllRemoteItems

    // Best-quality item not older than the given build; null when that item is the given build itself
    fun findReinstallItem(build: String): RemoteFeedItem? {
        var lowerBound: RemoteFeedItem? = null
        for (item in myAllRemoteItems) {
            // An item replaces the bound while no valid bound exists, or when its qualityOrder is
            // strictly lower, but only if its version is at least build; ties keep the earlier
            // item.
            if (lowerBound?.isValid() != true || lowerBound.qualityOrder() > item.qualityOrder()) {
                if (Version(build) <= Version(item.build)) {
                    lowerBound = item
                }
            }
        }
        if (lowerBound?.build == build) return null
        return lowerBound
    }

    fun toJSON(): ApplicationManagerModelRemoteEntryModel {
        val feedItemModel = ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootItem)

        return ApplicationManagerModelRemoteEntryModel(feedItemModel, false, myRootItem.isOnline(), myRootItem.presentableFullName, myAllRemoteItems.toList(),
            myInstalledBuilds.toList(), ToolOpenItem.fromFeedItem(myAllRemoteItems.minByOrNull { it.quality.order } ?: myRootItem), LicenseInfo())
    }


    /**
     * Patches, license state and fallback date are not in the model, so entries that differ only
     * there compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ApplicationManagerModelRemoteEntry) return false
        return this.toJSON() == other.toJSON()
    }

    override fun hashCode(): Int {
        return this.toJSON().hashCode()
    }

    companion object {
        /**
         * Sorts by the root's orderValue ascending (1 before 3, giving -2), and by name and
         * version when they are equal.
         */
        val compareForFeed = Comparator<ApplicationManagerModelRemoteEntry> { a, b ->
            if (a.myRootItem.orderValue == b.myRootItem.orderValue) {
                RemoteFeedItem.compareByNameAndVersion.compare(a.myRootItem, b.myRootItem)
            } else {
                a.myRootItem.orderValue - b.myRootItem.orderValue
            }
        }
    }
}
