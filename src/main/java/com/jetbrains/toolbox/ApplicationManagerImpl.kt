package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonElement
import unnamed.UIApiConnector

/** The application manager of the running app: it carries the UI's tool actions. */
class ApplicationManagerImpl(
    val uiApi: UIApiConnector,
    val notifications: Notifications = Notifications.create(uiApi),
    val statistics: StatisticsManagerImpl? = null,
) :
    RemoteFeedItemInstallHandler {

    /** The tool list the UI shows, rebuilt when a feed or the local tools change, and the actions under way on it. */
    val modelHolder = ApplicationManagerModelHolderImpl()
    lateinit var pending: ApplicationPendingActions

    fun modelJSON(): JsonElement = jsonx.encodeToJsonElement(ModelJson.serializer(), modelHolder.getModel().toJSON(pending))

    /** A link's tool can be installed when it is a valid downloadable build for this OS. */
    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean = feedItem.isValid() && feedItem.isOnline() &&
        feedItem.`package`.platform == when { OS.isWindows() -> RemoteOs.Windows; OS.isMac() -> RemoteOs.MacOs; else -> RemoteOs.Linux }

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem): Unit =
        error("Installing ${feedItem.presentableFullNameAndVersion} needs the install action, which is not in the build yet")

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
