/*
 * Runs a local HTTP proxy for IDE plugin repositories and keeps its handlers in step with the
 * installed tools. The constructor starts Jetty at once, so port and urlOf work right away.
 * updateHandlers rebuilds the servlet's handler set from the local items, and accountAuthorization
 * supplies the header each handler is given.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.serverUrl
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.tinylog.kotlin.Logger

/**
 * The local plugin repository proxy: a Jetty server on 127.0.0.1 whose [MutableProxyServlet] forwards an
 * IDE's requests under `/plugins/<handler prefix>/` to the plugin repository its tool's feed item names.
 */
class PluginRepositoryServer(port: Int = 0) : AutoCloseable {
    val servlet = MutableProxyServlet()
    private val server = Server(InetSocketAddress("127.0.0.1", port))

    init {
        val context = ServletContextHandler()
        context.addServlet(ServletHolder(servlet), "/plugins/*")
        server.handler = context
        // If the port is taken, start throws, so construction fails.
        server.start()
        Logger.info("Plugin repository proxy on http://127.0.0.1:${this.port}/plugins")
    }

    val port: Int get() = (server.connectors.first() as ServerConnector).localPort

    /** The URL an IDE uses for [handler]'s repository. */
    fun urlOf(handler: PluginRepositoryHandler): String = "http://127.0.0.1:$port/plugins${handler.handlerPrefix}"

    /** One handler per installed tool whose feed item names a plugin repository; others are dropped. */
    fun updateHandlers(items: List<LocalFeedItem>, authorization: () -> String?) {
        // Keys are "type channel" texts; if two items share a key, toMap keeps the last URL.
        val wanted = items.filter { !it.isDetected }.mapNotNull { item ->
            item.feedItem.intelliJPlatform?.pluginRepository?.let { url ->
                "${item.applicationType} ${item.channelId}" to serverUrl(url)
            }
        }.toMap()
        // Drops handlers whose tool is gone or whose target URL has changed; the loop below then
        // re-adds the changed ones with the new URL.
        servlet.handlers.removeIf { wanted[it.feedItemInfo] != it.targetUrl }
        for ((info, url) in wanted) {
            if (servlet.handlers.any { it.feedItemInfo == info }) continue
            val handler = PluginRepositoryHandler(info, url, authorization)
            servlet.handlers.add(handler)
            Logger.info("Plugin repository of $info at ${urlOf(handler)}")
        }
    }

    override fun close() = server.stop()

    /**
     * Each call of the returned lambda blocks its thread in runBlocking while the token is fetched
     * or renewed.
     */
    companion object {
        /** The signed-in account's authorization header (its token renewed when due), null when no one is signed in. */
        fun accountAuthorization(jba: JetBrainsAccountProviderImpl, downloadManager: DownloadManager): () -> String? = {
            jba.primaryAccount.value?.let { account ->
                runBlocking { jba.getToken(downloadManager.createSession(), account, false) }?.let { "Bearer " + it.token.accessToken }
            }
        }
    }
}
