/*
 * Builds the account providers over one keychain-backed AccountManager and registers UI handlers
 * that route to them. jba and team exist from the start. The enterprise provider is made lazily on
 * its first login, after which it joins linkHandlers and the lists used by logout and accounts.
 * Handlers report bad input by throwing through error.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The account providers and the handler of the app's links, joined to the UI's `login`, `logout`, `accounts` and `openUrl`. */
class AccountServices(
    api: ToolboxNativeApi,
    private val settingsManager: SettingsManagerImpl,
    private val downloadManager: DownloadManager,
    progressManager: ProgressManager,
    private val osIntegrationManager: OSIntegrationManager = OSIntegrationManagerImpl.create(CommandLine(emptyArray()), logsDirectory),
) {
    /**
     * One AccountManager over the keychain is shared by all providers.
     */
    val accountManager = AccountManager(KeychainImpl())
    val jba = JetBrainsAccountProviderImpl(
        accountManager, JetBrainsAccountConfig(progressManager, settingsManager, downloadManager), downloadManager, osIntegrationManager
    )
    val team = SpaceAccountProvider(accountManager, downloadManager, osIntegrationManager)
    /** The handlers of the app's links; others join it (the feed links). */
    val linkHandlers: MutableList<ProtocolHandler> = CopyOnWriteArrayList(listOf(jba, team))
    val protocolHandler = JetBrainsProtocolHandler(linkHandlers)

    /** The enterprise provider, made at its first sign-in: it reads the enterprise server from the settings then. */
    @Volatile var enterprise: ToolboxEnterpriseAccountProvider? = null
        private set

    /**
     * Refuses to build a provider while the settings name no enterprise server, so the login call
     * fails instead.
     */
    private fun enterprise(): ToolboxEnterpriseAccountProvider = enterprise ?: run {
        if (settingsManager.settings.enterprise?.auth?.baseUrl.isNullOrEmpty()) error("No enterprise server is set")
        ToolboxEnterpriseAccountProvider(accountManager, downloadManager, settingsManager, osIntegrationManager)
            .also { enterprise = it; linkHandlers += it }
    }

    init {
        api.on("openUrl") { params ->
            protocolHandler.handle((params["url"] as? JsonPrimitive)?.content ?: error("No url given"))
            // An empty object is the reply to openUrl, login and logout.
            JsonObject(emptyMap())
        }
        api.on("login") { params ->
            when (val provider = (params["provider"] as? JsonPrimitive)?.content ?: jba.id) {
                jba.id -> jba.login()
                team.id -> team.login()
                ENTERPRISE -> enterprise().login()
                else -> error("Unknown account provider: $provider")
            }
            JsonObject(emptyMap())
        }
        api.on("logout") { params ->
            val provider = (params["provider"] as? JsonPrimitive)?.content ?: jba.id
            // Logs out every account of the named provider. An unknown name, or enterprise before
            // its first login, matches nothing and still succeeds.
            listOfNotNull(jba, team, enterprise).filter { it.id == provider }.forEach { p -> p.accounts.value.forEach { p.logout(it) } }
            JsonObject(emptyMap())
        }
        api.on("accounts") {
            // Lists the accounts of all present providers as one flat array, with one object per
            // account.
            JsonArray(listOfNotNull(jba, team, enterprise).flatMap { provider ->
                provider.accounts.value.map {
                    JsonObject(mapOf(
                        "provider" to JsonPrimitive(provider.id),
                        "id" to JsonPrimitive(it.id),
                        "name" to JsonPrimitive(it.userInfo.fullName),
                        "email" to JsonPrimitive(it.userInfo.email),
                    ))
                }
            })
        }
    }

    /**
     * ENTERPRISE is the provider name the UI sends; jba and team are matched by their own ids.
     */
    private companion object {
        /** The UI's name of the enterprise provider. */
        const val ENTERPRISE = "enterprise"
    }
}
