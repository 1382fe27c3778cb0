/*
 * Defines accounts, their providers and token wrappers, and keeps tokens and the remembered user
 * in the keychain as JSON. A provider publishes its accounts as a StateFlow and builds an Account
 * from a UserInfo. AccountManager keys each token by provider id and account id, and each
 * remembered user by provider id alone. Writes encode with jsonx; reads decode with it and give
 * null for a missing, empty or unreadable entry.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** Profile data of an account. */
interface UserInfo {
    val id: String
    val fullName: String
    val email: String
}

/** One signed-in user of one provider. */
interface Account {
    val provider: AccountProvider<*>
    val userInfo: UserInfo
    /**
     * An account's id is its user's id unless an implementation overrides it; AccountManager
     * builds the token key from it.
     */
    val id: String get() = userInfo.id
}

/** A sign-in provider: who is signed in through it, and signing out. */
interface AccountProvider<T : Account> {
    val id: String
    val accounts: StateFlow<List<T>>

    suspend fun logout(account: Account)

    fun loadAccount(userInfo: UserInfo): T?
}

/** The tokens of one provider's account. */
abstract class SecureToken(val token: OAuth2Token)

/** The account service's token set. */
class JetBrainsAccountSecureToken(token: OAuth2Token) : SecureToken(token) {
    /**
     * Falls back to the access token when the token set carries no id token.
     */
    val idToken: String get() = token.idToken ?: token.accessToken
}

/** The enterprise server's token. */
class ToolboxEnterpriseSecureToken(token: OAuth2Token) : SecureToken(token) {
    val authorizationHeader: String? get() = "Bearer " + token.accessToken
}

/** A user document of the account service or the team server; kept for the next start. */
@Serializable
data class AccountUserInfo(override val id: String, override val fullName: String, override val email: String) : UserInfo

/** The enterprise server's user document. */
@Serializable
data class ToolboxEnterpriseAccountInfo(override val id: String, override val fullName: String, override val email: String) : UserInfo

/** A user of the account service. */
class JetBrainsAccount(override val provider: JetBrainsAccountProviderImpl, override val userInfo: UserInfo) : Account

/** Keeps the accounts' tokens and users in the keychain, one entry each per provider and account. */
class AccountManager(private val keychain: Keychain) {
    fun saveToken(account: Account, token: SecureToken) =
        keychain.writeToKeychain(tokenKey(account), jsonx.encodeToString(OAuth2Token.serializer(), token.token), SERVICE)

    /**
     * runCatching turns a decoding error into null, so a corrupt entry reads as no token and
     * getToken then returns null.
     */
    fun loadToken(account: Account): OAuth2Token? = keychain.fetchFromKeychain(tokenKey(account), SERVICE)
        ?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { jsonx.decodeFromString(OAuth2Token.serializer(), it) }.getOrNull() }

    /** Remembers the signed-in user of [providerId] (null forgets it). */
    fun savePrimaryUser(providerId: String, userInfo: AccountUserInfo?) = keychain.writeToKeychain(
        "$providerId/user", userInfo?.let { jsonx.encodeToString(AccountUserInfo.serializer(), it) } ?: "", SERVICE
    )

    fun loadPrimaryUser(providerId: String): AccountUserInfo? = keychain.fetchFromKeychain("$providerId/user", SERVICE)
        ?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { jsonx.decodeFromString(AccountUserInfo.serializer(), it) }.getOrNull() }

    /**
     * Clearing writes an empty string, which loadToken reads back as no token.
     */
    fun clearToken(account: Account) = keychain.writeToKeychain(tokenKey(account), "", SERVICE)

    /**
     * Example: provider id account and account id 42 give the key account/42; that provider's
     * remembered user sits at account/user.
     */
    private fun tokenKey(account: Account) = "${account.provider.id}/${account.id}"

    companion object {
        /**
         * Service name under which every entry of this class is written and read.
         */
        const val SERVICE = "devtools-accounts"
    }
}
