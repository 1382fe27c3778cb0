/*
 * Builds the backend. createToolboxServices constructs settings, storage, statistics, downloads,
 * accounts, feeds and the application manager in dependency order, joins them through change
 * listeners, starts background loops on GlobalScope, and registers one handler per UI method on
 * the ToolboxNativeApi it returns. The native shell then calls request with a method name and JSON
 * text, and any failure comes back as an {"error": ...} object. The shared state is the model held
 * by the application manager: remote feed, local feed and channel setting changes all rebuild it,
 * and most handlers read or answer it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.IdePlatformSettingsModelSectionProvider
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EventLogAnalytics
import com.jetbrains.toolbox.ExitAfterStartupTaskPerformedException
import com.jetbrains.toolbox.JBPrivacyPolicyImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSLinks
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.ProgressManagerImpl
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SingleApplicationInstanceController
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.datamodel.toBool
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.ProjectsReader
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.intellij.IdeNotifications
import com.jetbrains.toolbox.intellij.PluginRepositoryServer
import kotlinx.serialization.builtins.ListSerializer
import com.jetbrains.toolbox.entry.ToolboxEntry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import unnamed.UIApiConnector
import java.util.Base64
import java.util.concurrent.TimeUnit

/** Creates the app's services, joins them, starts the background work and returns what the native shell calls. */
fun CommandLine.createToolboxServices(): AppNativeApi {
    // Created first because settings, notifications and the feed proposal all queue UI events
    // here, which the UI collects with the events request.
    val uiApi = UIApiConnector()
    val settingsManager = SettingsManagerImpl(uiApi)
    val osIntegration = OSIntegrationManagerImpl.create(this, logsDirectory)
    // Runs before the single-instance check, so a second instance performs these tasks too; the
    // lambda reads the current runOnStartup setting.
    osIntegration.performStartupTasks { settingsManager.settings.runOnStartup }
    // Only when a positive pid was given: waits on that process with a 60_000 ms limit, and any
    // exception is logged as a warning while startup goes on.
    if (waitForPid > 0) runCatching { Logger.info("Waiting for process $waitForPid to end"); Processes.waitForPid(Pid(waitForPid), 60_000, false) }
        .onFailure { Logger.warn(it, "Going on while process $waitForPid runs") }
    val instance = SingleApplicationInstanceController("instance")
    // A second instance sends the master its first argument containing "://", or "activate" when
    // there is none. The master's onMessage handler receives it, and this instance ends by
    // throwing, so createToolboxServices never returns for it.
    if (!instance.isMasterInstance()) {
        instance.sendMessageToMasterInstance(arguments.firstOrNull { it.contains("://") } ?: "activate")
        throw ExitAfterStartupTaskPerformedException("Handed over to the running instance")
    }
    // Autorun is only touched when runOnStartup actually flips, not on every settings change.
    settingsManager.settingsChanged { (old, new) -> if (old.runOnStartup != new.runOnStartup) osIntegration.ensureAutorun(new.runOnStartup) }
    val storageManager = StorageManagerImpl()
    val privacyPolicy = JBPrivacyPolicyImpl(storageManager)
    // The enabled flag is read once here; later changes reach the statistics through the listener
    // below.
    val analytics = EventLogAnalytics(settingsManager.settings.statistics.enabled, privacyPolicy.userIdOnMachine(), privacyPolicy.deviceId())
    val statistics = StatisticsManagerImpl(osIntegration, settingsManager, storageManager, analytics)
    // Note the argument order: onSettingsChange takes the new settings first, then the old.
    settingsManager.settingsChanged { (old, new) -> statistics.onSettingsChange(new, old) }
    Runtime.getRuntime().addShutdownHook(Thread { analytics.writeEventLog() })
    // Dumps statistics every 60 seconds, the first time after a full minute; a failing dump is
    // logged and the loop keeps running while the coroutine is active.
    GlobalScope.launch {
        while (isActive) {
            delay(60_000)
            runCatching { statistics.forcedDumpJBAnalytics(); statistics.dumpPerformanceToLog() }.onFailure { Logger.warn(it, "Cannot write statistics") }
        }
    }
    val manager = ApplicationManagerImpl(uiApi, Notifications.create(uiApi), statistics)
    ToolboxEntry.applicationManagers = arrayOf(manager)
    val progressManager = ProgressManagerImpl()
    val downloadManager = DownloadManagerImpl(settingsManager)
    val resourceLoader = ResourceLoader(downloadManager, progressManager)

    val api = ToolboxNativeApi()
    val accounts = AccountServices(api, settingsManager, downloadManager, progressManager, osIntegration)
    // The instance is not kept because its constructor registers its link handler with accounts
    // and its installProposed handler with api, so it must come after AccountServices.
    FeedLinkServices(api, uiApi, accounts, downloadManager, progressManager, manager)
    manager.pending = ApplicationPendingActions(progressManager)
    api.on("model") { manager.modelJSON() }
    val capabilities = Capabilities()
    val remoteApplications = RemoteApplications(SignatureManager(), capabilities, System.getProperty("user.name"), accounts.jba,
        progressManager, settingsManager, downloadManager)
    val updateManager = UpdateManagerImpl(remoteApplications, settingsManager, capabilities)
    val channelSettings = ChannelSettingsManager()
    val localFeed = LocalApplicationsFeed(settingsManager, manager.notifications)
    val locals = LocalApplications(localFeed, DetectedApplicationsFeed(remoteApplications),
        settingsManager, downloadManager, channelSettings, accounts.jba)
    val histories = LocalApplicationsHistoryHolderImpl()
    val builder = ApplicationManagerModelBuilder(settingsManager, channelSettings, histories, locals)
    val scriptNames = OSShellLaunchersScriptNameResolver(manager.modelHolder, channelSettings)
    // The shell launchers come first, then the OS integration handler, and refreshHandlers calls
    // onApplicationRefresh on them in this order.
    manager.activationHandlers = listOf(OSShellLaunchers(settingsManager, scriptNames), osIntegration.createActivationHandler(channelSettings, settingsManager))
    // The OS handlers rewrite the links of the installed tools (all of them, or one channel's).
    fun refreshHandlers(channel: LocalChannel? = null) = manager.modelHolder.getModel().localEntries.map { it.localItem }
        .filter { it.isInstalled && (channel == null || it.channel == channel) }
        .forEach { item -> runBlocking { manager.activationHandlers.forEach { it.onApplicationRefresh(item) } } }
    // A change to one channel's settings refreshes only the installed tools of that channel.
    channelSettings.channelSettingsUpdated { channel -> refreshHandlers(channel) }
    val sectionProviders = listOf(CustomNameSettingsModelSectionProvider(manager.modelHolder), ReSharperSettingsModelSectionProvider(),
        OSShellLaunchersSettingsModelSectionProvider(settingsManager, scriptNames), IdePlatformSettingsModelSectionProvider())
    manager.locals = locals
    manager.sectionProviders = sectionProviders
    settingsManager.settingsChanged { (old, new) ->
        if (old.getApplicationInstallDirectory() != new.getApplicationInstallDirectory()) runBlocking {
            manager.pending.waitNoPendingActionsAndLockAll {
                localFeed.onSettingsChange(settingsManager, locals)
                refreshHandlers()
            }
        }
    }
    manager.channelSettings = channelSettings
    manager.progressManager = progressManager
    manager.remote = remoteApplications
    manager.activeHandler = LocalApplicationsActiveHandler(channelSettings, histories)
    // One rebuild at a time: each reads the feeds and local tools when it begins, so the last model set is the newest.
    val modelLock = Any()
    val rebuildModel = { synchronized(modelLock) {
        manager.modelHolder.setModel(builder.buildModel(remoteApplications.getRemoteFeed(), remoteApplications.getRemotePatches(),
            locals.localInstallingItems, locals.localInstalledFeed, locals.localDetectedFeed, locals.localDetectedFeed, sectionProviders))
        // The count given to notifications is the model's default updates count, converted to
        // Long. It is read right after the model is set, inside the same lock.
        manager.notifications.setUpdatesCount(manager.modelHolder.getModel().getDefaultUpdatesCount().toLong())
    } }
    manager.rebuildModel = rebuildModel
    // A second listener on channel settings: besides the handler refresh above, each change
    // rebuilds the model.
    channelSettings.channelSettingsUpdated { rebuildModel() }
    locals.onLocalFeedUpdated { rebuildModel() }
    // First rebuilds with the new remote feed and the current local feed. Then, in the background,
    // it rescans local tools, rebuilds again and runs auto-update, so auto-update sees both feeds
    // fresh.
    remoteApplications.getOnRemoteFeedUpdated().invoke {
        rebuildModel()
        GlobalScope.launch { locals.updateLocalFeed(); rebuildModel(); manager.autoUpdate() }
    }
    // Startup work runs off the calling thread, and the feed preloaded from resources gives a
    // model before the network answers. A failing link cleanup or feed download is logged and does
    // not stop the steps after it.
    GlobalScope.launch {
        capabilities.dump()
        remoteApplications.preloadFeedFromResources()
        locals.updateLocalFeed()
        manager.activationHandlers.filterIsInstance<OSLinks>().forEach { runCatching { it.cleanupOsLinks() }.onFailure { Logger.warn(it, "Cannot clean up links") } }
        runCatching { remoteApplications.updateRemoteFeed() }.onFailure { Logger.error(it, "Cannot refresh the feeds") }
    }
    // IDE integration: plugin repository proxy, running IDEs told of updates, recent projects
    val pluginProxy = PluginRepositoryServer(Integer.getInteger("plugin.proxy.port", 0))
    val ideNotifications = IdeNotifications(manager, { manager.modelHolder.getModel() })
    // Each remote feed update also passes the installed tools and account authorization to the
    // plugin proxy and then calls ideNotifications.onFeedUpdated. This runs in a coroutine, so the
    // feed update itself is not held up.
    remoteApplications.getOnRemoteFeedUpdated().invoke {
        GlobalScope.launch {
            pluginProxy.updateHandlers(manager.modelHolder.getModel().getLocalItems(), PluginRepositoryServer.accountAuthorization(accounts.jba, downloadManager))
            ideNotifications.onFeedUpdated()
        }
    }
    val projectsReader = ProjectsReader()
    // Projects are read anew from the installed tools on each request and encoded as a JSON list
    // of project entries.
    api.on("projects") { jsonx.encodeToJsonElement(ListSerializer(ApplicationManagerModelProjectEntry.serializer()),
        projectsReader.read(manager.modelHolder.getModel().getLocalItems()).map(::fromProject)) }
    // Every local feed update reports the tools' statuses and their projects to statistics,
    // reading the projects again.
    locals.onLocalFeedUpdated {
        val model = manager.modelHolder.getModel()
        statistics.event_ToolsStatuses(model.localEntries)
        statistics.event_ProjectsStatuses(projectsReader.read(model.getLocalItems()).map(::fromProject))
    }
    // Runs for each message polled below. The UI always gets it as a message event, and a link is
    // also handed to the account protocol handler in a coroutine.
    instance.onMessage = { message ->
        Logger.info("Message from another instance: $message")
        uiApi.send("message", JsonPrimitive(message))
        if (message.contains("://")) GlobalScope.launch { accounts.protocolHandler.handle(message) }
    }
    // Polls for messages from other instances every 500 ms; a failed check is logged and polling
    // goes on.
    GlobalScope.launch {
        while (isActive) {
            runCatching { instance.checkForMessage() }.onFailure { Logger.warn(it, "Cannot read messages") }
            delay(500)
        }
    }
    // Answers every queued UI event as one array and empties the queue, so each event reaches the
    // UI once.
    api.on("events") { uiApi.drain() }
    // Records the UI's answer, then reports the acceptance state as stored and the policy version
    // from storage.
    api.on("privacyPolicy") { params ->
        privacyPolicy.accept(params["accepted"].toBool())
        JsonObject(mapOf("accepted" to JsonPrimitive(privacyPolicy.isAccepted()), "version" to JsonPrimitive(storageManager.storage.privacyPolicyVersion)))
    }
    api.on("openProxySettings") { osIntegration.openSystemProxySettings(); JsonObject(emptyMap()) }
    api.on("openEventLog") {
        statistics.openEventLog()
        JsonObject(mapOf("path" to JsonPrimitive(statistics.eventLogPath)))
    }
    api.on("settings") { settingsManager.settingsJSON() }
    api.on("updateSettings") { params ->
        settingsManager.updateSettings(params["settings"] ?: error("No settings given"))
        settingsManager.settingsJSON()
    }
    api.on("refresh") {
        // Forces a feed download. When it reports a change, the remote feed listener above
        // rebuilds the model, and the answer gives the counts of entries and patches.
        val changed = remoteApplications.updateRemoteFeed(true)
        if (!changed) rebuildModel() // a refresh running at the same time may still be building the model of these feeds
        JsonObject(mapOf("changed" to JsonPrimitive(changed), "entries" to JsonPrimitive(remoteApplications.getRemoteFeed().size),
            "patches" to JsonPrimitive(remoteApplications.getRemotePatches().size)))
    }
    api.on("selfUpdate") { jsonx.encodeToJsonElement(UpdateInfo.serializer(), updateManager.check().model) }
    // Reads a required string parameter. A missing key, or a value that is not a primitive such as
    // an object, fails with "No <name> given", which request turns into an error reply.
    fun param(params: JsonObject, name: String) = (params[name] as? JsonPrimitive)?.content ?: error("No $name given")
    // A channel action that answers the rebuilt model.
    fun onChannel(method: String, action: suspend (String, String) -> Unit) = api.on(method) { params ->
        action(param(params, "applicationType"), param(params, "channelId"))
        manager.modelJSON()
    }
    // build is optional and passed as null when absent; the answer names the installed item's
    // channel and build.
    api.on("install") { params ->
        val item = manager.install(param(params, "applicationType"), (params["build"] as? JsonPrimitive)?.content)
        JsonObject(mapOf("channelId" to JsonPrimitive(item.channelId), "build" to JsonPrimitive(item.build)))
    }
    // update, skipUpdate, uninstall and cleanup take applicationType and channelId in that order
    // and answer the whole model.
    onChannel("update", manager::updateApplication)
    onChannel("skipUpdate", manager::skipUpdate)
    // Answers the returned item's channel and build instead of the model.
    api.on("rollback") { params ->
        val item = manager.rollback(param(params, "applicationType"), param(params, "channelId"))
        JsonObject(mapOf("channelId" to JsonPrimitive(item.channelId), "build" to JsonPrimitive(item.build)))
    }
    api.on("updateAll") { manager.updateAll(); manager.modelJSON() }
    api.on("purgeOld") { manager.purgeOld(); manager.modelJSON() }
    onChannel("uninstall", manager::uninstall)
    onChannel("cleanup", manager::cleanup)
    // project and url are optional and passed as null; started is true whenever run returns
    // without throwing.
    api.on("run") { params ->
        manager.run(param(params, "applicationType"), param(params, "channelId"), (params["project"] as? JsonPrimitive)?.content,
            (params["url"] as? JsonPrimitive)?.content)
        JsonObject(mapOf("started" to JsonPrimitive(true)))
    }
    // settings must be a JSON object; the answer is the current model.
    api.on("toolSettings") { params ->
        manager.toolSettings(param(params, "applicationType"), param(params, "channelId"), params["settings"] as? JsonObject ?: error("No settings given"))
        manager.modelJSON()
    }
    val diskUsage = ApplicationDiskUsageImpl(downloadManager)
    // Sizes are recalculated after each local feed update, and any failure there is dropped
    // silently.
    locals.onLocalFeedUpdated { runCatching { diskUsage.recalculateSize(manager.modelHolder.getModel().localEntries) } }
    api.on("diskUsage") {
        diskUsage.recalculateSize(manager.modelHolder.getModel().localEntries)
        jsonx.encodeToJsonElement(DiskUsage.serializer(), diskUsage.diskUsage.value)
    }
    api.on("clearCache") {
        diskUsage.clearDownloadCache()
        jsonx.encodeToJsonElement(DiskUsage.serializer(), diskUsage.diskUsage.value)
    }
    // Cleans the download directory right away and then hourly; failures are logged.
    GlobalScope.launch {
        while (isActive) {
            runCatching { downloadManager.cleanupDownloadDirectory(true) }.onFailure { Logger.warn(it, "Cannot clean the download cache") }
            delay(TimeUnit.HOURS.toMillis(1))
        }
    }
    api.on("resource") { params ->
        val uri = (params["uri"] as? JsonPrimitive)?.content ?: error("No uri given")
        // The bytes go out as a Base64 string because the reply is JSON text.
        JsonPrimitive(Base64.getEncoder().encodeToString(resourceLoader.load(uri)))
    }
    return api
}

/** Answers the UI's requests through the handlers registered for their methods. */
class ToolboxNativeApi : AppNativeApi {
    /**
     * Maps each method name to its handler; a later registration for the same name replaces the
     * earlier one.
     */
    private val handlers = HashMap<String, suspend (JsonObject) -> JsonElement>()

    fun on(method: String, handler: suspend (JsonObject) -> JsonElement) {
        handlers[method] = handler
    }

    /**
     * Blank params become an empty object, and JSON that is not an object fails the cast and is
     * answered as an error. The handler runs under runBlocking, so the calling thread waits for
     * it. For example, request("nope", "") answers {"error":"Unknown method: nope"}.
     */
    override fun request(method: String, params: String): String {
        val result = try {
            val handler = handlers[method] ?: error("Unknown method: $method")
            val arguments = if (params.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(params) as JsonObject
            runBlocking { handler(arguments) }
        } catch (e: Throwable) {
            // Every Throwable is caught, so a failing handler never reaches the native caller; the
            // message, or the class name when there is none, becomes the error text.
            Logger.warn(e, "Request $method failed")
            JsonObject(mapOf("error" to JsonPrimitive(e.message ?: e.javaClass.name)))
        }
        return result.toString()
    }
}
