/*
 * Carries out the UI's tool actions on local channels: install, update, skip, rollback, uninstall,
 * cleanup, run and settings. Each long action runs inside withProgress, which streams progress to
 * the UI, reports failures, and afterwards always rescans the local tools and rebuilds the model.
 * Inside it, each action claims its target through pending, and a null claim means another action
 * already runs there. The lateinit collaborators must be assigned before any action or modelJSON
 * runs. After a successful change, the active handler, the activation handlers, statistics and a
 * notification hear of it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import com.jetbrains.toolbox.datamodel.SelfSettings
import org.tinylog.kotlin.Logger
import java.io.File
import unnamed.UIApiConnector

/** The application manager of the running app: it carries the UI's tool actions. */
class ApplicationManagerImpl(
    val uiApi: UIApiConnector,
    val notifications: Notifications = Notifications.create(uiApi),
    val statistics: StatisticsManagerImpl? = null,
) :
    ApplicationManager, RemoteFeedItemInstallHandler {

    /** The tool list the UI shows, rebuilt when a feed or the local tools change, and the actions under way on it. */
    val modelHolder = ApplicationManagerModelHolderImpl()
    /**
     * A subscribe call returns null when an action already runs on the same target, and each
     * caller turns that into an error.
     */
    lateinit var pending: ApplicationPendingActions

    /**
     * The model is encoded together with the pending actions, so the JSON the UI gets shows which
     * tools are busy.
     */
    fun modelJSON(): JsonElement = jsonx.encodeToJsonElement(ModelJson.serializer(), modelHolder.getModel().toJSON(pending))

    /** A link's tool can be installed when it is a valid downloadable build for this OS. */
    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean = feedItem.isValid() && feedItem.isOnline() &&
        feedItem.`package`.platform == when { OS.isWindows -> RemoteOs.Windows; OS.isMac -> RemoteOs.MacOs; else -> RemoteOs.Linux }

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        install(InstallItem(null, feedItem, null))
    }

    /** The local tools and the actions on them; the OS handlers (desktop entries, shell scripts) that hear of each change. */
    lateinit var locals: LocalApplications
    lateinit var activeHandler: LocalApplicationsActiveHandler
    lateinit var channelSettings: ChannelSettingsManager
    lateinit var progressManager: ProgressManager
    lateinit var remote: RemoteApplicationsAccess
    /**
     * These handlers hear of installs, changes, uninstalls and removed builds. The list is empty
     * by default, so no OS handler is told until it is set.
     */
    var activationHandlers: List<ApplicationHandler> = emptyList()
    /** Rebuilds the model after an action (the history may change the active build while the builds on disk stay). */
    var rebuildModel: () -> Unit = {}

    /**
     * Reads the current model and throws IllegalStateException through error when the tool or
     * channel is absent, for example after an uninstall.
     */
    private fun localEntry(applicationType: String, channelId: String) =
        modelHolder.getModel().findLocalEntry(applicationType, channelId) ?: error("No tool $applicationType in channel $channelId")

    /** Installs the item into a new channel, or the newest build of its type (or the given build) of the feed. */
    suspend fun install(applicationType: String, build: String?): LocalFeedItem {
        val entry = modelHolder.getModel().findRemoteEntry(applicationType) ?: error("No tool $applicationType in the feed")
        // With no build given, the root item decides what is installed. With a build given, a
        // missing one fails instead of falling back to the root.
        val item = if (build == null) entry.findInstallItem(null, entry.getRootItem())
            else entry.findInstallItem(null, applicationType, build) ?: error("No build $build of $applicationType")
        return install(item)
    }

    suspend fun install(item: InstallItem): LocalFeedItem = withProgress("Installing ${item.remoteItem.presentableFullNameAndVersion}") { progress ->
        val channel = locals.allocNewChannel(item, progress)
        // The new channel exists before the claim. A failed claim or install therefore deletes its
        // folder, counts a failed install and rethrows, so that withProgress still reports the
        // error.
        val local = try {
            pending.subscribe(item, channel, progress) ?: error("Another action runs on ${channel.channelId}")
            locals.install(item, channel, progress, activationHandlers).first
        } catch (e: Throwable) {
            // runCatching keeps a failed folder removal from hiding the original error.
            runCatching { removeDirectoryRecursive(channel.channelDirectory) }
            statistics?.event_InstallTool("finish", channel.channelId, item.remoteItem.applicationType, item.remoteItem.build, TOOL_ACTION_FAILED)
            throw e
        }
        // The handlers run only after a successful install. If one throws, the action fails, but
        // the installed channel stays.
        activeHandler.onAppInstalled(local)
        activationHandlers.forEach { it.onApplicationInstalled(local) }
        statistics?.event_InstallTool("finish", channel.channelId, local.applicationType, local.build, TOOL_ACTION_SUCCEEDED)
        notifications.showInfoMessage("Installed ${local.feedItem.presentableFullNameAndVersion}")
        local
    }

    /** Installs the channel's default update next to its current build, through patches when the model chose them. */
    override suspend fun updateApplication(applicationType: String, channelId: String) = updateApplication(applicationType, channelId, false)

    /**
     * isAutoUpdate only changes what statistics record. The failure callback counts the update as
     * failed before withProgress shows the error.
     */
    private suspend fun updateApplication(applicationType: String, channelId: String, isAutoUpdate: Boolean) {
        val entry = localEntry(applicationType, channelId)
        val item = entry.getDefaultUpdateItem() ?: error("No update for $applicationType in channel $channelId")
        withProgress("Updating ${item.remoteItem.presentableFullNameAndVersion}", { updateFailed(entry, item, false, isAutoUpdate) }) { progress ->
            update(entry, item, progress, false, isAutoUpdate)
        }
    }

    private suspend fun update(entry: ApplicationManagerModelLocalEntry, item: InstallItem, progress: ActionProgress, isUpdateAll: Boolean, isAutoUpdate: Boolean) {
        val previous = entry.localItem
        // The claim is on the current local item. The new build goes into the same channel, next
        // to the old one.
        pending.subscribe(previous, progress) ?: error("Another action runs on ${entry.channelId}")
        val (local, patched) = installInto(item, entry.channel, progress)
        Logger.info("Updated ${previous.toDebugString()} to ${local.build}; patches: $patched")
        activeHandler.onAppUpdate(local)
        activationHandlers.forEach { it.onApplicationChanged(local, previous) }
        statistics?.event_UpdateTool("finish", entry.channelId, entry.applicationType, previous.build, local.build, TOOL_ACTION_SUCCEEDED,
            isUpdateAll, isAutoUpdate, patched.name)
        notifications.showInfoMessage("Updated ${local.feedItem.presentableFullNameAndVersion}")
    }

    /**
     * Records the build the channel had and the build the attempt aimed at, both taken from the
     * entry read before the attempt.
     */
    private fun updateFailed(entry: ApplicationManagerModelLocalEntry, item: InstallItem, isUpdateAll: Boolean, isAutoUpdate: Boolean) =
        statistics?.event_UpdateTool("finish", entry.channelId, entry.applicationType, entry.localItem.build, item.remoteItem.build,
            TOOL_ACTION_FAILED, isUpdateAll, isAutoUpdate)

    /** Updates every installed tool that has a default update, as one pending action. */
    suspend fun updateAll() = withProgress("Updating all tools") { progress ->
        pending.subscribeUpdateAll(progress) ?: error("Another action runs")
        // Detected tools are skipped. The first update that throws ends the loop, so the remaining
        // tools are not updated in this run.
        for (entry in modelHolder.getModel().localEntries.filter { !it.localItem.isDetected }) {
            val item = entry.getDefaultUpdateItem() ?: continue
            try {
                update(entry, item, progress, true, false)
            } catch (e: Throwable) {
                updateFailed(entry, item, true, false)
                throw e
            }
        }
    }

    /** Remembers the channel's default update as skipped, so that it is no longer offered. */
    suspend fun skipUpdate(applicationType: String, channelId: String) {
        val entry = localEntry(applicationType, channelId)
        val build = entry.getDefaultUpdateItem()?.remoteItem?.build ?: error("No update for $applicationType in channel $channelId")
        // Adds the build to the channel's skipped builds. The rebuilt model then reads the new
        // settings.
        channelSettings.updateSettings(entry.channel) { it.skipped = it.skipped + build }
        statistics?.event_SkipUpdate(applicationType, entry.localItem.build, build)
        rebuildModel()
    }

    /** Goes back to the build before: instantly when it is still on disk, else by installing it. */
    suspend fun rollback(applicationType: String, channelId: String): LocalFeedItem {
        val entry = localEntry(applicationType, channelId)
        val current = entry.localItem
        // The instant path returns straight from rollback without withProgress or a pending claim.
        // It therefore refreshes the local feed and the model itself, and it counts a rollback
        // rather than a downgrade.
        entry.instantRollbackItem?.let { target ->
            activeHandler.onAppRollback(current, target, true)
            activationHandlers.forEach { it.onApplicationChanged(target, current) }
            statistics?.event_RollbackTool(applicationType, current.build, target.build, TOOL_ACTION_SUCCEEDED)
            locals.updateLocalFeed()
            rebuildModel()
            return target
        }
        // Without an instant target, the older build is installed into the same channel and
        // counted as a downgrade.
        val item = entry.downgradeItem ?: error("No build to roll back to for $applicationType in channel $channelId")
        return withProgress("Rolling back ${item.remoteItem.presentableFullNameAndVersion}",
            { statistics?.event_DowngradeTool("finish", channelId, applicationType, current.build, item.remoteItem.build, TOOL_ACTION_FAILED) }) { progress ->
            pending.subscribe(current, progress) ?: error("Another action runs on $channelId")
            val target = installInto(item, entry.channel, progress).first
            activeHandler.onAppRollback(current, target, false)
            activationHandlers.forEach { it.onApplicationChanged(target, current) }
            statistics?.event_DowngradeTool("finish", channelId, applicationType, current.build, target.build, TOOL_ACTION_SUCCEEDED)
            target
        }
    }

    /** Updates the channels whose settings ask for automatic updates. */
    suspend fun autoUpdate() {
        // Each channel is updated on its own. Unlike updateAll, a failure is only logged and the
        // loop goes on to the next channel.
        for (entry in modelHolder.getModel().localEntries.filter { it.hasAutoUpdate() && !it.localItem.isDetected }) {
            runCatching { updateApplication(entry.applicationType, entry.channelId, true) }
                .onFailure { Logger.warn(it, "Automatic update of ${entry.applicationType} failed") }
        }
    }

    /**
     * Activation is a run with no link.
     */
    override suspend fun activateApplication(applicationType: String, channelId: String, project: String?) = run(applicationType, channelId, project, null)

    var sectionProviders: List<SettingsModelSectionProvider> = emptyList()

    /** Removes the channel with its builds, its OS links and its history; refused while one of its builds runs. */
    suspend fun uninstall(applicationType: String, channelId: String) {
        val entry = localEntry(applicationType, channelId)
        val item = entry.localItem
        withProgress("Uninstalling ${item.feedItem.presentableFullNameAndVersion}",
            { statistics?.event_UninstallTool(item.applicationType, item.build, TOOL_ACTION_FAILED, item.isDetected) }) { progress ->
            pending.subscribe(item, progress) ?: error("Another action runs on $channelId")
            // The handlers hear of the uninstall before the files are removed. If the removal
            // throws, they get onApplicationRefresh for the same item before the error goes on.
            activationHandlers.forEach { it.onApplicationBeforeUninstall(item) }
            // The handlers read the channel's marker files and settings, which the uninstall removes.
            activationHandlers.forEach { it.onApplicationUninstalled(item) }
            try {
                locals.uninstall(item, progress)
            } catch (e: Throwable) {
                activationHandlers.forEach { it.onApplicationRefresh(item) }
                throw e
            }
            statistics?.event_UninstallTool(item.applicationType, item.build, TOOL_ACTION_SUCCEEDED, item.isDetected)
            // activeHandler hears only after the removal has succeeded.
            activeHandler.onAppRemoved(item)
            notifications.showInfoMessage("Uninstalled ${item.feedItem.presentableFullNameAndVersion}")
        }
    }

    /** Removes every build of the channel but the active one. */
    suspend fun cleanup(applicationType: String, channelId: String) {
        val entry = localEntry(applicationType, channelId)
        withProgress("Cleaning up ${entry.localItem.feedItem.presentableFullNameAndVersion}") { progress -> cleanup(entry, progress) }
    }

    /** Removes every installed tool's builds but its active one, as one pending action. */
    suspend fun purgeOld() = withProgress("Removing old builds") { progress ->
        pending.subscribePurgeOld(progress) ?: error("Another action runs")
        // The private cleanup runs directly, so the whole purge shares one progress and one
        // pending claim.
        modelHolder.getModel().localEntries.filter { !it.localItem.isDetected }.forEach { cleanup(it, progress) }
    }

    /**
     * The active build's folder is passed in the list after the progress. Each removed item is
     * announced to every activation handler through the callback.
     */
    private suspend fun cleanup(entry: ApplicationManagerModelLocalEntry, progress: ActionProgress) =
        locals.cleanUp(entry.installedItems, progress, listOf(File(entry.localItem.installDir))) { removed ->
            activationHandlers.forEach { it.onApplicationRemoved(removed) }
        }

    /**
     * Starts the channel's tool, with the project or else the link when one is given (a missing project path is refused),
     * pointed at the channel's VM options file when it has one.
     */
    suspend fun run(applicationType: String, channelId: String, project: String?, url: String?) {
        val item = localEntry(applicationType, channelId).localItem
        val run = locals.run(item)
        val vmOptions = getChannelVmOptionsPath(item)
        // The variable is set only when the channel's VM options file exists. Otherwise the run
        // keeps its default environment.
        if (vmOptions.isFile) run.environment = mapOf(env_idea_vmoptions_file to vmOptions.absolutePath)
        // A project takes precedence over a link. With neither, the frame is activated.
        if (project != null) run.startActivateProject(project) else if (url != null) run.startActivateProtocol(url) else run.startActivateFrame()
    }

    /** Saves the given channel settings over the channel's own and applies them through the settings sections. */
    suspend fun toolSettings(applicationType: String, channelId: String, settings: JsonObject) {
        val entry = localEntry(applicationType, channelId)
        // Settings that cannot be loaded are passed to errorResult with the channel folder.
        val current = channelSettings.loadChannelSettings(entry.localItem) ?: errorResult("Cannot read the settings of ${entry.localItem.channel.channelDirectory}")
        val json = SelfSettings.diskWriter.encodeToJsonElement(ChannelSettings.serializer(), current).jsonObject
        // The given keys are laid over the stored JSON, and later map keys win. For example,
        // stored {a:1,b:2} with given {b:3} decodes as {a:1,b:3}, so keys that are not given keep
        // their stored values.
        val merged = SelfSettings.parser.decodeFromJsonElement(ChannelSettings.serializer(), JsonObject(json + settings))
        channelSettings.saveChannelSettings(entry.localItem, merged)
        // Only the settings_intellij_platform key reaches the sections model, and only when it is
        // a JSON object. Otherwise idePlatform becomes null.
        val model = entry.settingsModel.copy(idePlatform = settings[settings_intellij_platform] as? JsonObject)
        sectionProviders.forEach { it.applyModelSettingsSection(entry.localItem, model) }
        rebuildModel()
    }

    private suspend fun installInto(item: InstallItem, channel: LocalChannel, progress: ActionProgress): Pair<LocalFeedItem, PatchOutcome> {
        val buildDir = File(channel.channelDirectory, item.remoteItem.build)
        // Checked before the install, so that a failure removes only a build folder this call
        // created and never one that was already on disk.
        val existed = buildDir.exists()
        return try {
            locals.install(item, channel, progress, activationHandlers)
        } catch (e: Throwable) {
            if (!existed) runCatching { removeDirectoryRecursive(buildDir) }
            throw e
        }
    }

    /**
     * Runs an action under a progress whose state goes to the UI's events and the launcher's badge while it runs; a failure
     * is counted through [failed]; the local tools are rescanned after it.
     */
    private suspend fun <T> withProgress(title: String, failed: () -> Unit = {}, action: suspend (ActionProgress) -> T): T = coroutineScope {
        // coroutineScope makes the reporter a child of this call, so the call does not return
        // while the reporter is still alive.
        val progress = progressManager.createProgress(title, ActionProgress.ProgressType.NORMAL, true)
        fun send(state: String) = uiApi.send("progress", JsonObject(mapOf("title" to JsonPrimitive(progress.title.title),
            "subtitle" to JsonPrimitive(progress.title.subtitle), "done" to JsonPrimitive(progress.done),
            "total" to JsonPrimitive(progress.total), "state" to JsonPrimitive(state))))
        // Every 250 ms the reporter sends "running" to the UI and updates the launcher badge until
        // finally cancels it. An action of about 1 s sends about four updates.
        val reporter = launch {
            while (isActive) {
                send("running")
                notifications.setProgress(ProgressData(progress.type, progress.done, progress.total))
                delay(250)
            }
        }
        try {
            // "done" is sent only after the action has returned normally.
            action(progress).also { send("done") }
        } catch (e: Throwable) {
            send("failed")
            failed()
            notifications.showErrorMessage("$title failed: ${e.message}")
            throw e
        } finally {
            // Stops the reporter first, so no "running" follows "done" or "failed". Then it clears
            // the badge to 0 of 0, ends the progress, and rescans and rebuilds even after a
            // failure.
            reporter.cancel()
            notifications.setProgress(ProgressData(progress.type, 0, 0))
            progress.deleteLater()
            locals.updateLocalFeed()
            rebuildModel()
        }
    }

    companion object {
        @JvmStatic fun getInstance(): Any? = null
        @JvmStatic fun setState(state: String) {}
        @JvmStatic fun getFlowGuard(): Any? = null
        @JvmStatic fun updateFlowGuard(value: String) {}
        @JvmStatic fun getFlowState(): Any? = null
        @JvmStatic fun getMarker(): Any? = null
        @JvmStatic fun XmlUtilExa(value: String) {}
    }
}
