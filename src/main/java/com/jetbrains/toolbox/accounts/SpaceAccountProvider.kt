/*
 * Drives OAuth sign-in to the team server and publishes at most one signed-in account through
 * accounts. login builds a SpaceOAuth2Client on serverUrl's endpoints and keeps it as
 * pendingClient. handle, reached when canHandle matches the redirect's host and path, exchanges
 * the code, reads the profile with the new access token, stores token and user through
 * AccountManager and then publishes the account. logout clears both keychain entries and drops the
 * account from the list.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OAuth2Client
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.accounts.oauth.SpaceOAuth2Client
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/** A user of the team server. */
class SpaceAccount(override val provider: SpaceAccountProvider, override val userInfo: UserInfo) : Account

/** Sign-in to the team server through [SpaceOAuth2Client]: its tokens go to the keychain, its profile names the account. */
class SpaceAccountProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val serverUrl: String = "https://services.invalid/team",
) : AccountProvider<SpaceAccount>, ProtocolHandler {
    override val id: String get() = "team"

    private val _accounts = MutableStateFlow<List<SpaceAccount>>(listOf())
    override val accounts = _accounts.asStateFlow()

    @Volatile private var pendingClient: OAuth2Client? = null

    init {
        // Restores the remembered user as the only account; it relies on _accounts, declared
        // above, being initialized already.
        accountManager.loadPrimaryUser(id)?.let { _accounts.value = listOf(loadAccount(it)) }
    }

    fun login() {
        val client = SpaceOAuth2Client(
            "$serverUrl/oauth/auth",
            "$serverUrl/oauth/token",
            SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID,
            SpaceAccountConstants.SPACE_OAUTH_REDIRECT_URL,
            SpaceAccountConstants.SPACE_OAUTH_SCOPES
        )
        pendingClient = client
        Logger.info("Opening the team sign-in page ${client.authUrl}")
        osIntegrationManager.openUrl(client.authUrl)
    }

    override fun canHandle(uri: URI): Boolean {
        val redirect = URI(SpaceAccountConstants.SPACE_OAUTH_REDIRECT_URL)
        // Only host and path are compared, so scheme and query may differ.
        return uri.host == redirect.host && uri.path == redirect.path
    }

    override suspend fun handle(uri: URI) {
        // An answer with no sign-in pending, including a repeat after success, is logged and
        // dropped.
        val client = pendingClient ?: return Logger.warn("A team sign-in answer came without a sign-in")
        val session = downloadManager.createSession()
        try {
            val token = JetBrainsAccountSecureToken(client.exchangeCode(session, uri))
            // Cleared only after a successful exchange, so a failed one leaves the client ready
            // for a later answer.
            pendingClient = null
            val (result, body) = session.getAsync(SpaceAccountConstants.SPACE_PROFILE_INFO_URL, null, 0L, null, "Bearer ${token.token.accessToken}")
            if (result !is DownloadResult.Downloaded) error("No team profile: $result")
            // Decoded with jsonx, so extra profile keys are ignored; a missing id, fullName or
            // email throws and the catch below logs it.
            val account = loadAccount(jsonx.decodeFromString(AccountUserInfo.serializer(), body.toString(Charsets.UTF_8)))
            accountManager.saveToken(account, token)
            // The cast holds because the profile was decoded as AccountUserInfo and loadAccount
            // keeps it.
            accountManager.savePrimaryUser(id, account.userInfo as AccountUserInfo)
            // Replaces the whole list, so a second sign-in leaves only the newest account.
            _accounts.value = listOf(account)
            Logger.info("Signed in to the team server as ${account.userInfo.fullName} (${account.userInfo.email})")
        } catch (e: Throwable) {
            Logger.warn(e, "Team sign-in failed")
        }
    }

    override suspend fun logout(account: Account) {
        accountManager.clearToken(account)
        accountManager.savePrimaryUser(id, null)
        _accounts.value = _accounts.value.filter { it.id != account.id }
    }

    override fun loadAccount(userInfo: UserInfo): SpaceAccount = SpaceAccount(this, userInfo)
}
