/*
 * Tracks one installed tool channel and turns it into the model the application manager shows. The
 * constructor fixes the channel from its item, and more local items, settings, history, license
 * data, remote feed items, patches and open windows are then fed in through separate calls. Many
 * getters use the root item with `!!`, and the filter is `lateinit`, so setRootFeedItem must run
 * before loadSettings, and loadSettings before includeRemoteItem, sortItems or toJSON. toJSON
 * gathers every piece of state into an ApplicationManagerModelLocalEntryModel, and equals and
 * hashCode compare that model.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalApplicationsHistory
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.JETBRAINS_ACCOUNT_TIMEZONE
import com.jetbrains.toolbox.generateInstallItem
import com.jetbrains.toolbox.getPresentablePath
import com.jetbrains.toolbox.isValid

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Locale

import kotlinx.serialization.json.JsonObject

import org.tinylog.kotlin.Logger

/**
 * One entry per local channel; every installed item of that channel goes in myAllInstalledItems,
 * and items of other channels are refused.
 */
class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {
    /**
     * Fixed at construction; includeLocalItem tests every later item against it.
     */
    private val myLocalChannel: LocalChannel
    /**
     * Set to true by loadSettings when the settings do not parse or the root item has an invalid
     * major version or quality; isLegacy also checks detection and installing.
     */
    private var myIsLegacyChannel: Boolean
    private var myLicenseState: LicenseState
    /**
     * Quality order mapped to quality; toJSON emits one level per key in ascending order, so the
     * map's order does not matter.
     */
    private val myQualityLevels: MutableMap<Int, ApplicationQuality>
    /**
     * Kept in insertion order with the constructor item first, which setRootFeedItem depends on
     * for detected and legacy channels.
     */
    private val myAllInstalledItems: MutableList<LocalFeedItem>
    private var myIsInstalling: Boolean
    /**
     * Instant.EPOCH means no date; it stays so unless addLicenseInformation gets a state other
     * than NOT_REQUIRED or NO_LICENSE.
     */
    private var myExpiryDate: Instant
    private var myFallbackDate: Instant
    private var myIsLicenceRecurrent: Boolean
    /**
     * Null until setRootFeedItem runs; localItem, rootItem and toJSON throw before then.
     */
    private var myRootFeedItem: LocalFeedItem?
    private var myDefaultUpdate: RemoteFeedItem?
    private lateinit var myRemoteFilter: LocalApplicationsFilter
    /**
     * Remote items that the filter marks SKIPPED, in arrival order; getDefaultUpdateItem offers
     * only the first.
     */
    private val mySkippedUpdateItems: MutableList<RemoteFeedItem>
    /**
     * Primary sort key in compareForFeed.
     */
    private var myIndex: Int
    private var myPromoteUninstall: Boolean
    /**
     * Starts true and turns false once includeLocalItem sees an item of the same application type
     * on another channel.
     */
    private var myIsTheOnlyOfItsType: Boolean
    private var mySettings: ChannelSettings? = null
    private var mySettingsModel: ToolSettingsModel
    /**
     * Set only by loadHistory, and only to one of this entry's own installed items.
     */
    private var myInstantRollback: LocalFeedItem?
    private var myDowngrade: RemoteFeedItem?
    private var myDefaultUpdatePatches: InstallPatchSequence?
    private val myOpenItems: MutableList<LocalFeedItem>

    init {
        myLocalChannel = item.channel
        myIsLegacyChannel = false
        myLicenseState = LicenseState.UNKNOWN
        myQualityLevels = mutableMapOf<Int, ApplicationQuality>()
        myAllInstalledItems = mutableListOf()
        myIsInstalling = false
        myIsLicenceRecurrent = false
        myRootFeedItem = null
        myDefaultUpdate = null
        mySkippedUpdateItems = mutableListOf<RemoteFeedItem>()
        myIndex = 0
        myPromoteUninstall = false
        myIsTheOnlyOfItsType = true
        mySettingsModel = ToolSettingsModel()
        myInstantRollback = null
        myDowngrade = null
        myDefaultUpdatePatches = null
        myOpenItems = mutableListOf()

        // The constructor item always passes the channel check, because myLocalChannel was just
        // taken from it, so it becomes the first installed item.
        includeLocalItem(item)

        myExpiryDate = Instant.EPOCH
        myFallbackDate = Instant.EPOCH
    }

    /**
     * At most one default update is kept: once a candidate is ACCEPTED, later calls return here
     * unchanged.
     */
    private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
        if (myDefaultUpdate !== null) {
            return
        }
        // Ignores the candidate when the filter does not decline the root item, the candidate is
        // not a better quality of the same build, and compareByVersion ranks it at or after the
        // root.
        if (myRemoteFilter.accept(myRootFeedItem!!.feedItem) !== AcceptionLevels.DECLINED &&
            !(myRootFeedItem?.feedItem?.build == item.build &&
                    item.quality.isBetterThan(myRootFeedItem!!.feedItem.quality)) &&
            RemoteFeedItem.compareByVersion.compare(
                item,
                myRootFeedItem?.feedItem
            ) >= 0
        ) {
            return
        }
        // ACCEPTED sets the default update, SKIPPED is appended (duplicates kept), and DECLINED is
        // dropped.
        when (myRemoteFilter.accept(item)) {
            AcceptionLevels.ACCEPTED -> {
                myDefaultUpdate = item
            }

            AcceptionLevels.SKIPPED -> {
                mySkippedUpdateItems.add(item)
            }

            else -> {}
        }
    }

    /**
     * Returns true only when the item joined this entry; a same-type item on another channel only
     * clears myIsTheOnlyOfItsType.
     */
    fun includeLocalItem(item: LocalFeedItem): Boolean {
        if (item.channel != myLocalChannel) {
            // applicationType falls back to the channel's type while no root item is set.
            if (item.applicationType == applicationType) {
                myIsTheOnlyOfItsType = false
            }
            return false
        }

        myAllInstalledItems.add(item)

        // A later item with the same quality order replaces the earlier quality.
        myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
        return true
    }

    /**
     * For detected channels this replaces any default update, even one already chosen, provided
     * the entry is not flagged for uninstall and the type matches.
     */
    fun addReinstallItem(item: RemoteFeedItem) {
        if (!isDetected || myPromoteUninstall) {
            return
        }

        if (applicationType != item.applicationType) {
            return
        }

        myDefaultUpdate = item
    }

    fun migrateToHistoryHolder(settings: ChannelSettings?, history: LocalApplicationsHistory) {
        if (!isDetected && !isLegacy && settings !== null)
            return
    }

    /**
     * myIsLegacyChannel only becomes true in loadSettings, so on a call made before loadSettings,
     * isLegacy is false here.
     */
    fun setRootFeedItem(history: LocalApplicationsHistory) {
        if (isDetected || isLegacy) {
            myRootFeedItem = myAllInstalledItems.first()
            return
        }

        // Managed channels let the history pick which installed item is active.
        myRootFeedItem = history.getActiveItem(myAllInstalledItems)
    }

    /**
     * Needs the root item, because both the fallback filter and the validity check below read it.
     */
    fun loadSettings(settings: ChannelSettings?) {
        mySettings = settings
        try {
            // Any Throwable during parsing falls through to the catch, which builds a filter from
            // the local item and marks the channel legacy.
            myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
            myRemoteFilter.quality()?.let {
                val order = it.order
                // The filter's own quality is added only when missing, so toJSON can show it as
                // the active level.
                if (!myQualityLevels.containsKey(order)) {
                    myQualityLevels[order] = it
                }
            }

        } catch (t: Throwable) {
            myIsLegacyChannel = true
            myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
            if (!myLocalChannel.isDetected) {
                Logger.debug(STRINGS[6] + myLocalChannel)
            }
        }

        // Even settings that parse leave the channel legacy when the root's major version or
        // quality is invalid.
        if (!rootItem.majorVersion.isValid ||
            !rootItem.quality.isValid
        ) {
            Logger.debug(STRINGS[13] + myLocalChannel)
            myIsLegacyChannel = true
        }
    }

    /**
     * Only managed channels, neither detected nor legacy, get rollback data.
     */
    fun loadHistory(history: LocalApplicationsHistory) {
        if (isDetected || isLegacy) {
            return
        }
        val diskItems = history.sortDiskItems(myAllInstalledItems)
        val instantRollbackItem = history.getInstantRollbackItem(diskItems)
        if (instantRollbackItem != null) {
            // A rollback candidate that is not one of this entry's items ends the call, so
            // myDowngrade is not looked up either.
            if (!myAllInstalledItems.contains(instantRollbackItem)) {
                return
            }
            myInstantRollback = instantRollbackItem
        }

        // The downgrade is looked up by the build of the first item in the history's disk order.
        myDowngrade = history.getRollbackItem(diskItems.get(0).build)
    }

    /**
     * Returns false on every path; the item only acts through the quality map and default-update
     * selection.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        if (isLegacy) {
            return false
        }

        if (isDetected) {
            return false
        }

        if (myIsInstalling) {
            return false
        }

        // Accepts items of this type, or of a type that lists this one in supersededTypes.
        if (!(item.applicationType == applicationType || item.supersededTypes.contains(
                applicationType
            ))
        ) {
            return false
        }

        myQualityLevels[item.qualityOrder()] = item.quality
        updateDefaultUpdateItem(item)
        return false
    }

    /**
     * The default state comes from whether the root item's licensing says required.
     */
    fun addLicenseInformation(
        state: LicenseState = if (rootItem.licensing?.required == true) LicenseState.NO_LICENSE else LicenseState.NOT_REQUIRED,
        recurrent: Boolean = false,
        expiryDate: Instant = Instant.EPOCH,
        fallbackDate: Instant = Instant.EPOCH
    ) {
        myLicenseState = state
        // For these two states only the state is stored; the earlier dates and recurrent flag stay
        // as they were.
        if (myLicenseState === LicenseState.NOT_REQUIRED || myLicenseState === LicenseState.NO_LICENSE)
            return
        myExpiryDate = expiryDate
        myFallbackDate = fallbackDate
        myIsLicenceRecurrent = recurrent
        if ((state === LicenseState.IS_FALLBACK || state === LicenseState.EXPIRED) && recurrent) {
            Logger.warn(STRINGS[14])
        }
        Logger.info(
            "" + applicationType + ' ' + myLicenseState + ' ' + (if (isValid(expiryDate)) {
                STRINGS[27] + toISOString(expiryDate)
            } else {
                (if (isValid(fallbackDate)) {
                    STRINGS[8] +
                            toISOString(fallbackDate)
                } else {
                    ""
                })
            })
        )
        // A fallback license whose date, taken as a LocalDate in JETBRAINS_ACCOUNT_TIMEZONE, falls
        // strictly after the root's major release date marks the filter as perpetual fallback; a
        // release on that same day does not.
        rootItem.majorReleaseDate.let {
            if (state === LicenseState.IS_FALLBACK && it != null && isValid(fallbackDate)) {
                if (it < LocalDate.from(fallbackDate.atZone(JETBRAINS_ACCOUNT_TIMEZONE))) {
                    myRemoteFilter.markAsPerpetaulFallback(fallbackDate)
                }
            }
        }
    }

    fun getLicenseState(): LicenseState {
        return myLicenseState
    }

    /**
     * A detected or installing channel is never reported as legacy.
     */
    val isLegacy: Boolean
        get() = myIsLegacyChannel && !this.isDetected && !myIsInstalling

    val isDetected: Boolean
        get() = myLocalChannel.isDetected

    fun isInstalling(): Boolean {
        return myIsInstalling
    }

    fun setInstalling(value: Boolean) {
        myIsInstalling = value
    }

    fun isOnline(): Boolean {
        return item.feedItem.isOnline()
    }

    /**
     * Must follow default-update selection; with no default update the earlier patches stay.
     */
    fun setPatches(patches: ApplicationPackagePatchesGraph) {
        val defaultUpdate = myDefaultUpdate
        if (defaultUpdate !== null) {
            myDefaultUpdatePatches = patches.select(defaultUpdate)
        }
    }

    /**
     * Items are placed in the order of the settings' ordering paths, and items that match none
     * follow in their given order. For items in dirs /a, /b, /c and ordering [/c, /a], the result
     * is c, a, b.
     */
    fun setOpenItems(items: List<LocalFeedItem>) {
        myOpenItems.clear()
        if (items.size <= 1) {
            myOpenItems.addAll(items)
            return
        }
        val openItems = items.toMutableList()
        for (orderedChannel in mySettings?.ordering ?: listOf()) {
            val canonicalPath = File(orderedChannel.path).canonicalPath
            // Entries whose canonical path is empty are skipped.
            if (canonicalPath.isEmpty())
                continue

            val included = mutableListOf<LocalFeedItem>()
            val excluded = mutableListOf<LocalFeedItem>()
            for (item in items) {
                if (item.applicationDir.canonicalPath == canonicalPath) {
                    included += item
                } else {
                    excluded += item
                }
            }

            myOpenItems.addAll(included)
            // Matched items are removed from the remainder so they are not appended again at the
            // end.
            openItems.removeAll(included)
        }
        myOpenItems.addAll(openItems)
    }

    /**
     * Like loadSettings, but it adds the filter's quality only when that quality is valid.
     */
    fun sortItems() {
        myRemoteFilter.quality()?.let {
            val order = it.order
            if (it.isValid && !myQualityLevels.containsKey(order)) {
                myQualityLevels[order] = it
            }
        }
    }

    fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
        val quality = myRemoteFilter.quality()
        // With no quality filter the current order is 0.
        val currentOrder = quality?.order ?: 0

        val orderedQualities = myQualityLevels.keys.toList().sorted()
        val levels = orderedQualities.map {
            val quality = myQualityLevels[it]!!
            val active = currentOrder == it
            val transformed = toModel(quality)
            // Each level carries the settings JSON that would result from switching the filter to
            // that quality; content is null when there are no settings.
            val filter = LocalApplicationsFilter(myRemoteFilter)
            filter.updateQuality(quality)
            val content = mySettings?.let { settings -> filter.updateFilterSettingsJSON(settings) }
            ToolUpdateQualityLevel(active, transformed, quality, content)
        }

        val qualities = ToolUpdateQuality(quality, levels)
        // The version filter counts as active when the filter has a major version; its content
        // toggles the filter on the root's major version.
        val active = myRemoteFilter.majorVersion() !== null
        val filter = LocalApplicationsFilter(myRemoteFilter)
        filter.toggleVersionFilter(rootItem.majorVersion)
        val content = mySettings?.let { settings -> filter.updateFilterSettingsJSON(settings) }
        val versions = ToolUpdateVersion(active, content)
        val model = ToolUpdateFilter(qualities, versions)

        val allOpenItems = mutableListOf<ToolOpenItem>()
        var updated: ToolOpenItem? = null
        val skippedOpenItems = mutableMapOf<String, ToolOpenItem>()
        for ((i, openItem) in openItems.withIndex()) {
            // Each open item is checked for a pending update through its feed item's JSON.
            val hasUpdate = openItem.feedItem.toJson()[STRINGS[28]].toBool()
            val toolOpenItem = ToolOpenItem(
                STRINGS[20] + i,
                hasUpdate,
                openItem.channel.channelId,
                openItem.installDir,
                ToolOpenItem.fromFeedItem(openItem.feedItem)
            )
            allOpenItems += toolOpenItem
            // updated is the first open item with no update; the model shows it only when at most
            // one item is open, so one item that has an update gives null.
            if (!hasUpdate && updated == null) {
                updated = toolOpenItem
            }

            val toString =
                openItem.feedItem.toJson()[STRINGS[25]].asString()
            // Items with an empty value in this field are left out; a later item with the same
            // value replaces the earlier one.
            if (toString != "") {
                skippedOpenItems[toString] = toolOpenItem
            }
        }


        val item = ApplicationManagerModelRemoteFeedItem.fromFeedItem(rootItem)
        // The two install-item fields differ: the first is the default update, and the second is
        // null whenever a default update exists, else the first skipped update.
        return ApplicationManagerModelLocalEntryModel(
            item,
            !myIsInstalling,
            pending?.isUnderProgress(myRootFeedItem!!),
            getPresentablePath(myRootFeedItem!!.installDir),
            myRootFeedItem!!.installDir,
            isDetected,
            isLegacy,
            mySettingsModel,
            if (!myIsTheOnlyOfItsType)
                (myRootFeedItem!!.feedItem.qualityOrder() != currentOrder)
            else false,
            myRootFeedItem!!.canBeUninstalled(),
            myPromoteUninstall && myRootFeedItem!!.canBeUninstalled(),
            mySettings,
            myLocalChannel.channelId,
            LicenseInfo(),
            myInstantRollback?.let { InstallItemInfo(it.feedItem, it.feedItem.downloadSize) },
            generateInstallItem(getDefaultUpdateItem()),
            generateInstallItem(getDefaultUpdateItem(null, true, true)),
            myDowngrade,
            mySkippedUpdateItems.map {
                // Skipped updates are reduced to version and build.
                SkippedUpdateInfo(
                    it.version,
                    it.build
                )
            },
            model,
            updated.takeIf { allOpenItems.size <= 1 },
            allOpenItems.takeIf { allOpenItems.size > 1 } ?: listOf(),
            skippedOpenItems
        )
    }

    /**
     * Matches when the root's install dir equals the string under one settings key.
     */
    fun matchesJSON(settings: JsonObject): Boolean {
        return myRootFeedItem!!.installDir == settings[STRINGS[3]].asString()
    }

    /**
     * Null picks the root item; otherwise the first open item with the same type and build, or
     * null if none matches.
     */
    fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
        if (subitem === null) {
            return myRootFeedItem
        }
        for (item in openItems) {
            if (item.feedItem.applicationType != subitem.applicationType
                || item.feedItem.build != subitem.build
            ) continue
            return item
        }
        return null
    }

    val localItem: LocalFeedItem
        get() = myRootFeedItem!!

    val settings: ChannelSettings?
        get() = mySettings

    val customName: String
        get() = mySettings?.customName ?: ""

    val installedItems: List<LocalFeedItem>
        get() = myAllInstalledItems

    val rootItem: RemoteFeedItem
        get() = myRootFeedItem!!.feedItem

    val openItems: List<LocalFeedItem>
        get() = myOpenItems

    /**
     * The three flags give three outcomes: a default update, the first skipped update when
     * showSkippedUpdates is set and no default exists, or null.
     */
    fun getDefaultUpdateItem(
        localApplicationsHistory: LocalApplications? = null, showSkippedUpdates: Boolean = false,
        showUpdateOnlyIfSkippedExists: Boolean = false
    ): InstallItem? {
        // The label is only used in the log line below.
        val builder = StringBuilder().append('[').append(localItem.applicationType).append(' ')
            .append(localItem.channel).append(']')
        val defaultUpdate = myDefaultUpdate
        if (defaultUpdate != null) {
            return if (showUpdateOnlyIfSkippedExists) {
                Logger.info(STRINGS[5] + builder)
                null
            } else {
                // The update reuses this channel only for a managed channel of the same type; an
                // update of a superseding type gets no channel.
                if (!localItem.isDetected && localItem.applicationType == defaultUpdate.applicationType) {
                    InstallItem(localItem.channel, defaultUpdate, myDefaultUpdatePatches)
                } else {
                    InstallItem(null, defaultUpdate, myDefaultUpdatePatches)
                }
            }
        }
        if (mySkippedUpdateItems.isNotEmpty() && showSkippedUpdates) {
            return InstallItem(
                localItem.channel,
                mySkippedUpdateItems.first(),
                myDefaultUpdatePatches
            )
        }
        return null
    }

    val instantRollbackItem: LocalFeedItem?
        get() = myInstantRollback

    /**
     * Downgrades carry no patch sequence.
     */
    val downgradeItem: InstallItem?
        get() = myDowngrade?.let { InstallItem(localItem.channel, it, null) }

    val applicationType: String
        get() = myRootFeedItem?.applicationType ?: myLocalChannel.applicationType

    val channel: LocalChannel
        get() = myLocalChannel

    val channelId: String
        get() = myLocalChannel.channelId

    fun hasAutoUpdate(): Boolean {
        // Needs installAutomatically and a real default update; skipped updates do not count.
        return mySettings?.installAutomatically == true && getDefaultUpdateItem() != null
    }

    var index: Int
        get() = myIndex
        set(index) {
            myIndex = index
        }

    val settingsModel: ToolSettingsModel
        get() = mySettingsModel

    fun setSettingsModel(settingsModel: ToolSettingsModel) {
        mySettingsModel = settingsModel
    }

    fun getPromoteUninstall(): Boolean {
        return myPromoteUninstall
    }

    fun setPromoteUninstall(promote: Boolean) {
        myPromoteUninstall = promote
    }

    override fun equals(other: Any?): Boolean {
        // Both sides build their full model, so this needs each side's root item and filter set,
        // and the result changes as the entry's state changes.
        return other is ApplicationManagerModelLocalEntry && toJSON() == other.toJSON()
    }

    override fun hashCode(): Int {
        return toJSON().hashCode()
    }

    companion object {
        // String constants of this class, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Orders by index, then by lowercase full name in the default locale, then by channelId.
         */
        val compareForFeed: Comparator<ApplicationManagerModelLocalEntry> =
            Comparator<ApplicationManagerModelLocalEntry> { x, y ->
                if (x.index == y.index) {
                    val xName =
                        x.rootItem.presentableFullName.lowercase(Locale.getDefault())
                    val yName = y.rootItem.presentableFullName.lowercase(
                        Locale.getDefault()
                    )
                    // When the names are equal, both branches compare channelId the same way.
                    return@Comparator if (xName == yName) {
                        if (x.isDetected && y.isDetected) {
                            x.channelId.compareTo(y.channelId)
                        } else x.channelId.compareTo(y.channelId)
                    } else xName.compareTo(yName)
                }
                x.index.compareTo(y.index)
            }

        /**
         * Each pair holds one packed string and the length of its first chunk; every later chunk
         * starts with one char giving its length. Each chunk becomes the next table slot in order.
         */
        private fun decodeStrings(): Array<String> {
            val table = Array(30) { "" }
            var count = 0
            for ((encoded, firstLength) in listOf("2^v3\\\u0000\u0018w\u0010{8A\u001c@\u000d2^v3\\\u0000\u00183U{4\u0019U\u000d2^v3\\\u0000\u00183U{4\u0019V\u000a.^p4X\u0008T\u0003Yq\u000d2^v3\\\u0000\u00183U{4\u0019P5\u0006\u0010g%_\u0005M+D#5I\u0000Y3U#%A\u000dK3C/`W\u000b\u00184[j0I\u0001\\gEs\$X\u0010]gCk/N\u000a\u0018!_q`4\u0004Xb.W\u0001TgCf4M\u000dV C#-P\u0017K.^d`V\u0016\u0018.^u!U\u000d\\k\u0010o%^\u0005[>\u0010`(X\u000aV\"\\#\u000d2^v3\\\u0000\u00183U{4\u0019S\u0016!Qo,[\u0005[,\u0010o)Z\u0001V\$U#&K\u000bUg\u000d2^v3\\\u0000\u00183U{4\u0019]\u000e2^v3\\\u0000\u00183U{4\u0019U\u0008\u000e2^v3\\\u0000\u00183U{4\u0019U\u0009\u000e2^v3\\\u0000\u00183U{4\u0019U\u000a7\u0005Ej,]DO.Dk/L\u0010\u00186Eb,P\u0010Ag_q`T\u0005R(B#6\\\u0016K._ml\u0019\u0008] Q`9\u0019\u0007P&^m%UD0\u0006\u0010q%Z\u0011J5Um4\u0019\u0008Q\$Um#\\DQ)\u0010e!U\u0008Z&Sh`V\u0016\u0018\"Hs)K\u0001\\gCw!M\u0001" to 14, "2^v3\\\u0000\u0018v\u0005#8A\u001c@?H{8A\u001c\u000e2^v3\\\u0000\u00183U{4\u0019U\u000e\u000e2^v3\\\u0000\u00183U{4\u0019U\u000f\u000e2^v3\\\u0000\u00183U{4\u0019U\u0000\u000e2^v3\\\u0000\u00183U{4\u0019U\u0001\u0005(@f.\u0014\u000e2^v3\\\u0000\u00183U{4\u0019V\u0009\u000e2^v3\\\u0000\u00183U{4\u0019V\u000a\u000e2^v3\\\u0000\u00183U{4\u0019V\u000b\u000e2^v3\\\u0000\u00183U{4\u0019V\u000c\u000c%Ej,]2]5Cj/W\u000e2^v3\\\u0000\u00183U{4\u0019V\u000e\u0008\"Hs)K\u0001Kg\u0009/Qp\u0015I\u0000Y3U\u000e2^v3\\\u0000\u00183U{4\u0019V\u0001" to 20)) {
                var length = firstLength
                var start = 0
                while (true) {
                    table[count++] = decode(76, toChars(encoded.substring(start, start + length)))
                    start += length
                    if (start >= encoded.length) break
                    // each further chunk is preceded by its length
                    length = encoded[start].code
                    start++
                }
            }
            return table
        }

        /**
         * A one-char chunk first has its char XORed with 0x74; longer chunks pass through
         * unchanged.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key XORed with a mask chosen by its index mod 7, so the
         * masks repeat every seven chars; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 11
                    1 -> 124
                    2 -> 79
                    3 -> 12
                    4 -> 117
                    5 -> 40
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
