/*
 * Drives the account service's OAuth sign-in and publishes its accounts and primary account as
 * StateFlows. login builds a client and stores it in pendingClient before opening the browser.
 * When canHandle matches the redirect, handle exchanges the code through that same client, fetches
 * the user, saves token and user through AccountManager, and only then publishes the account.
 * getToken later loads the stored token under a mutex and refreshes it through a new client when
 * needed.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.JbaOAuth2Client
import com.jetbrains.toolbox.OAuth2Client
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Sign-in to the account service: the browser opens the authorization URL of the config document's
 * OAuth server, the code comes back on the app's link, its tokens go to the keychain and are refreshed when they expire.
 */
class JetBrainsAccountProviderImpl(
    private val accountManager: AccountManager,
    private val config: JetBrainsAccountConfig,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
) : AccountProvider<JetBrainsAccount>, ProtocolHandler {
    override val id: String get() = "account"

    private val _accounts = MutableStateFlow<List<JetBrainsAccount>>(listOf())
    override val accounts = _accounts.asStateFlow()

    private val _primaryAccount = MutableStateFlow<JetBrainsAccount?>(null)
    val primaryAccount: StateFlow<JetBrainsAccount?> = _primaryAccount.asStateFlow()

    @Volatile private var pendingClient: OAuth2Client? = null
    /**
     * Trailing slashes are trimmed so createClient's endpoint paths get exactly one slash: a URL
     * ending in /oauth/ gives .../oauth/authorize.
     */
    private val oauthUrl = CachedValue { config.getOAuthUrl().trimEnd('/') }
    private val tokenLock = Mutex()

    /**
     * Must stay below the field declarations: setPrimary writes _accounts and _primaryAccount, and
     * Kotlin initializes properties in declaration order, so moving this block up would touch them
     * before they exist.
     */
    init {
        accountManager.loadPrimaryUser(id)?.let { setPrimary(loadAccount(it)) }
    }

    /** Opens the browser on the authorization URL; the answer comes back through [handle]. */
    suspend fun login() {
        val client = createClient()
        pendingClient = client
        Logger.info("Opening the sign-in page ${client.authUrl}")
        // Each login replaces pendingClient, so whichever answer arrives next is exchanged with
        // the newest client.
        osIntegrationManager.openUrl(client.authUrl)
    }

    override fun canHandle(uri: URI): Boolean {
        val redirect = URI(JBAConstants.JBA_OAUTH_REDIRECT_URL)
        // Only host and path are compared, so a redirect with any scheme or query still matches.
        return uri.host == redirect.host && uri.path == redirect.path
    }

    override suspend fun handle(uri: URI) {
        // With no sign-in in progress, or after one has already completed, the answer is logged
        // and dropped.
        val client = pendingClient ?: return Logger.warn("A sign-in answer came without a sign-in")
        val session = downloadManager.createSession()
        try {
            val token = JetBrainsAccountSecureToken(client.exchangeCode(session, uri))
            // Cleared only after the exchange succeeds; if it throws, the catch logs it and the
            // same client can still take a later answer.
            pendingClient = null
            val account = loadAccount(requestUserDetails(session, token.token))
            // Token and user are stored before setPrimary, so observers of the flows see an
            // account whose token is already in the keychain.
            accountManager.saveToken(account, token)
            // The cast holds because requestUserDetails returns AccountUserInfo and loadAccount
            // keeps the UserInfo it is given.
            accountManager.savePrimaryUser(id, account.userInfo as AccountUserInfo)
            setPrimary(account)
            Logger.info("Signed in as ${account.userInfo.fullName} (${account.userInfo.email})")
        } catch (e: Throwable) {
            Logger.warn(e, "Sign-in failed")
        }
    }

    /** The account's token, refreshed when it has expired or [forceRenew] asks; null when there is none. */
    suspend fun getToken(session: DownloadSession, account: JetBrainsAccount, forceRenew: Boolean): JetBrainsAccountSecureToken? =
        tokenLock.withLock {
            // The lock makes load, expiry check, refresh and save one step, so two callers cannot
            // both refresh the same expired token; a return inside withLock leaves getToken and
            // still releases the mutex.
            val token = accountManager.loadToken(account) ?: return null
            if (!forceRenew && !token.isExpired) return JetBrainsAccountSecureToken(token)
            // When the refresh yields null, the caller gets null and the old stored token stays as
            // it was.
            val fresh = createClient().refresh(session, token) ?: return null
            JetBrainsAccountSecureToken(fresh).also { accountManager.saveToken(account, it) }
        }

    override suspend fun logout(account: Account) {
        accountManager.clearToken(account)
        accountManager.savePrimaryUser(id, null)
        _accounts.value = _accounts.value.filter { it.id != account.id }
        // The primary account is cleared only when it is the one being signed out.
        if (_primaryAccount.value?.id == account.id) _primaryAccount.value = null
    }

    override fun loadAccount(userInfo: UserInfo): JetBrainsAccount = JetBrainsAccount(this, userInfo)

    private fun setPrimary(account: JetBrainsAccount) {
        // Removes any account with the same id before appending, so an id is never listed twice:
        // [a, b] with a new a gives [b, a].
        _accounts.value = _accounts.value.filter { it.id != account.id } + account
        _primaryAccount.value = account
    }

    private suspend fun createClient(): OAuth2Client {
        // Each call builds a new client; only the base URL comes through oauthUrl.
        val oauthUrl = oauthUrl.await()
        return JbaOAuth2Client(
            "$oauthUrl/authorize",
            "$oauthUrl/token",
            config.getOAuthClientId(),
            JBAConstants.JBA_OAUTH_REDIRECT_URL,
            JBAConstants.JBA_OAUTH_SCOPES
        )
    }

    private suspend fun requestUserDetails(session: DownloadSession, token: OAuth2Token): AccountUserInfo {
        // The user request carries the new access token as a Bearer header.
        val (result, body) = session.getAsync("${config.getJbaBaseUrl()}/api/user", null, 0L, null, "Bearer ${token.accessToken}")
        // Any result other than Downloaded throws, and handle's catch logs it.
        if (result !is DownloadResult.Downloaded) error("No user details: $result")
        return jsonx.decodeFromString(AccountUserInfo.serializer(), body.toString(Charsets.UTF_8))
    }
}
