/*
 * Base for messages sent to a running IDE over its local HTTP server. Subclasses implement
 * doSendNotificationAndWait and call postNotificationToIntelliJServer. That method writes the
 * notification as JSON, reads the IDE's reply and turns any failure into null. Equality by
 * subclass and local item lets a set keep one notification of each kind per item.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiNotificationResponse
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.serverUrl
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * A message to a running IDE of [local]'s channel. The IDE's local server listens on this machine at
 * [IDE_SERVER_URL] (the `server.url` property points it elsewhere); a notification is a POST of JSON to
 * `api/tool/<endpoint>` there, answered with the IDE's choice and its pid.
 */
abstract class IdeNotification(val local: LocalFeedItem) {
    abstract suspend fun doSendNotificationAndWait()

    /**
     * Compares the runtime class, so an update notice and a restart notice for the same item stay
     * distinct. hashCode uses only local, which keeps equal objects hashing equal.
     */
    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as IdeNotification).local == local

    override fun hashCode(): Int = local.hashCode()

    /** Posts [notification] to the IDE; null when no IDE answers. */
    protected suspend fun postNotificationToIntelliJServer(
        local: LocalFeedItem, endpoint: String, notification: IntelliJApiUpdateNotification
    ): IntelliJApiNotificationResponse? = withContext(Dispatchers.IO) {
        val url = serverUrl("$IDE_SERVER_URL/api/tool/$endpoint")
        try {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            // A missing IDE shows up within 3 s as a refused or timed-out connection; the reply is
            // given 10 s.
            connection.connectTimeout = 3000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            // Needed before the body can be written; the exchange completes when responseCode is
            // read.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(jsonx.encodeToString(IntelliJApiUpdateNotification.serializer(), notification).toByteArray())
            }
            if (connection.responseCode != 200) {
                Logger.info("The IDE of ${local.applicationType} ${local.channelId} answered ${connection.responseCode} at $url")
                return@withContext null
            }
            val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            jsonx.decodeFromString(IntelliJApiNotificationResponse.serializer(), body)
        } catch (e: Exception) {
            Logger.info("No IDE answered at $url: ${e.message}")
            null
        }
    }

    companion object {
        const val IDE_SERVER_URL = "http://localhost:63342"
    }
}
