/*
 * Signs users in to an enterprise account through an OAuth2 authorization-code flow that starts in
 * the system browser and finishes when a callback URI reaches this protocol handler. `login` opens
 * the client's authorization URL. `handle` exchanges the returned code for a token over a fresh
 * download session, fetches the user's details with that token, saves the token and publishes the
 * account through a state flow. Every literal string comes from a table decoded once when the
 * class loads.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.AuthorizationRejectionException
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.JbaOAuth2Client
import com.jetbrains.toolbox.OAuth2Client
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseSecureToken
import com.jetbrains.toolbox.accounts.UserInfo
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager
) : AccountProvider<ToolboxEnterpriseAccount>, ProtocolHandler {
    override val id: String
        get() = STRINGS[23]

    /**
     * Only `handle` writes this list, and it replaces any entry that has the same id.
     */
    private val _accounts = MutableStateFlow<List<ToolboxEnterpriseAccount>>(listOf())
    override val accounts = this._accounts.asStateFlow()

    /**
     * Built once at construction, from the settings as they are at that moment, so later settings
     * changes don't move these endpoints. A missing base URL leaves only the suffixes.
     */
    private val oAuth2Client: OAuth2Client = settingsManager.settings.enterprise?.auth?.baseUrl.orEmpty().let {
        JbaOAuth2Client(
            it + STRINGS[22],
            it + STRINGS[8],
            STRINGS[20],
            STRINGS[12],
            listOf(STRINGS[10])
        )
    }

    /**
     * Only starts the flow; the outcome arrives later through `handle`.
     */
    fun login() = this.osIntegrationManager.openUrl(this.oAuth2Client.authUrl)

    /**
     * Both the host and the path prefix must match table entries; any other URI is left to other
     * handlers.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == STRINGS[0] && uri.path.startsWith(STRINGS[11])

    /**
     * Every failure is logged and swallowed, so callers never see an exception and the account
     * list stays unchanged when sign-in fails.
     */
    override suspend fun handle(uri: URI) {
        val session = downloadManager.createSession()
        try {
            val token = ToolboxEnterpriseSecureToken(oAuth2Client.exchangeCode(session, uri))

            val account = ToolboxEnterpriseAccount(
                provider = this,
                isProviderManaged = true,
                userInfo = requestUserDetails(session, token)
            )

            // The token is stored before the account is published, so a failure here leaves the
            // list untouched.
            accountManager.saveToken(account, token)

            // For example, with [A, B] and a new sign-in for B's id, the result is [A, B'], with
            // the refreshed entry moved to the end.
            _accounts.value = _accounts.value.filter { it.id != account.id } + account

            Logger.info("${STRINGS[4]}${account.userInfo.fullName}${STRINGS[16]}${account.userInfo.email}/${account.id})")
        } catch (e: AuthorizationRejectionException) {
            Logger.warn(e, STRINGS[1])
        } catch (e: Throwable) {
            Logger.error(e, e.message ?: STRINGS[25])
        }
    }

    private suspend fun requestUserDetails(session: DownloadSession, secureToken: ToolboxEnterpriseSecureToken): ToolboxEnterpriseAccountInfo {
        // The base URL is read from settings at call time, not taken from the one captured by
        // `oAuth2Client`. Only the second element of the returned pair, the body bytes, is used.
        val response = session.getAsync(
            "${this.settingsManager.settings.enterprise?.auth?.baseUrl}${STRINGS[3]}",
            null,
            0L,
            null,
            secureToken.authorizationHeader
        ).second

        // The body is decoded as UTF-8 JSON; malformed JSON throws, and `handle` logs it.
        return jsonx.decodeFromString(ToolboxEnterpriseAccountInfo.serializer(), response.toString(Charsets.UTF_8))
    }

    override suspend fun logout(account: Account): Unit = throw NotImplementedError(STRINGS[18] + STRINGS[19])

    override fun loadAccount(userInfo: UserInfo): ToolboxEnterpriseAccount? = throw NotImplementedError(STRINGS[2] + STRINGS[5])

    private companion object {
        // String table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        val STRINGS: Array<String> = decodeTable() as Array<String>

        // Walks two encoded strings as chunks, each chunk preceded by a character whose code gives
        // the chunk's length. Each string's first chunk length is set in code instead. Each string
        // has its own key.
        private fun decodeTable(): Array<String?> {
            // The two strings together must yield at most 26 chunks, or `count` runs past the
            // array.
            val table = arrayOfNulls<String>(26)
            var count = 0
            var data = "\u000e}A+R|T\u001a(|X>Ab_\u0004aI{@{J\u0003?E5\u0013`H\u000bg_>W\u001e?w_/\\`D\u0003u\u000c>]fH\u001fb^2@w\u000d\u000cqO4F|Y\u001e2\u0009Bs\\2\u001cg^\u0008`&>{K5Vv\u000d\u0004|\u000c/\\2Y\u0005w\u000c>]fH\u001fb^2@w\u000d\u001ew^-V`\u000d\u000ca\u000c\u0010\u0004a\u000c5\\f\u000d\u001eg\\+\\`Y\u0008v"
            var length = data.length
            var chunkLength = '\u0007'.code
            var offset = -1
            var key = 105
            var secondPart = false
            while (true) {
                // Steps over the length character, or moves from -1 to 0 for a string's first
                // chunk.
                offset++
                table[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // A character with code 5 here means the next 5 characters form the following
                    // chunk.
                    chunkLength = data[offset].code
                    continue
                }
                // This flag limits the loop to exactly two strings.
                if (secondPart) {
                    break
                }
                data = "Y%\u000an\u0011u\u000fD!\u0019eT:\u000c\u000a!\u0003yT0\u0004^0\u0019l\u0006<\u0019Ou\u001bn\u001b#\u0003N0\u0019<\u00004\u0008F0K(C\u0006_;\u001eo\u00111\u000c\u0005:\u000ai\u0000=E^:\u0000y\u001a\u0006_;\u001eo\u00111\u000eE%\u000er\u001d1JZ'\u0004z\u001d9\u000f\u0006\u00059\u0004{\u001d;\u0018N0\u001dh\u001b:\u0006YoD3\u0017:\u0007Z4\u0005e[9\u0005M<\u0005\u0006_;\u001eo\u00111\u0006_;\u001eo\u00111\u0006_;\u001eo\u00111\u0002\u000a}\u0006_;\u001eo\u00111#y<\u000cr\u001d;\u000d\u000a:\u001ehT:\u000c\u000a0\u0005h\u0011'\u001aX<\u0018yT4\u0009I:\u001er\u0000&J\u0010C&Kr\u001b!JY \u001bl\u001b'\u001eO1\u000cN0\u001dh\u001b:\u0006Yx\u000al\u0004\u0006_;\u001eo\u00111\u0010\u0005:\u000ai\u0000=EK \u001ft\u001b'\u0003P0\u000aO;\u001fy\u0006%\u0018C&\u000e\u0006_;\u001eo\u00111\u0019o;\u001fy\u0006%\u0018C&\u000e<\u0007<\u000dDx\u0002rT3\u000bC9\u000ex"
                length = data.length
                chunkLength = '/'.code
                offset = -1
                key = 46
                secondPart = true
            }
            return table
        }

        // Single-character chunks get an extra XOR with 0x44 before the keyed pass in `decode`.
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        // XORs each character with the key XORed by a mask that cycles through seven values by
        // position. With key 105 at index 0, the mask is 4, so the character is XORed with 109.
        // Results are interned.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 123
                    2 -> 69
                    3 -> 50
                    4 -> 90
                    5 -> 123
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
