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

    private val _accounts = MutableStateFlow<List<ToolboxEnterpriseAccount>>(listOf())
    override val accounts = this._accounts.asStateFlow()

    private val oAuth2Client: OAuth2Client = settingsManager.settings.enterprise?.auth?.baseUrl.orEmpty().let {
        JbaOAuth2Client(
            it + STRINGS[22],
            it + STRINGS[8],
            STRINGS[20],
            STRINGS[12],
            listOf(STRINGS[10])
        )
    }

    fun login() = this.osIntegrationManager.openUrl(this.oAuth2Client.authUrl)

    override fun canHandle(uri: URI): Boolean = uri.host == STRINGS[0] && uri.path.startsWith(STRINGS[11])

    override suspend fun handle(uri: URI) {
        val session = downloadManager.createSession()
        try {
            val token = ToolboxEnterpriseSecureToken(this@ToolboxEnterpriseAccountProvider.oAuth2Client.exchangeCode(session, uri))

            val account = ToolboxEnterpriseAccount(
                provider = this@ToolboxEnterpriseAccountProvider,
                isProviderManaged = true,
                userInfo = this@ToolboxEnterpriseAccountProvider.requestUserDetails(session, token)
            )

            this@ToolboxEnterpriseAccountProvider.accountManager.saveToken(account, token)

            this@ToolboxEnterpriseAccountProvider._accounts.value = this@ToolboxEnterpriseAccountProvider._accounts.value.filter { it.id != account.id } + account

            Logger.info("${STRINGS[4]}${account.userInfo.fullName}${STRINGS[16]}${account.userInfo.email}/${account.id})")
        } catch (e: AuthorizationRejectionException) {
            Logger.warn(e, STRINGS[1])
        } catch (e: Throwable) {
            Logger.error(e, e.message ?: STRINGS[25])
        }
    }

    private suspend fun requestUserDetails(session: DownloadSession, secureToken: ToolboxEnterpriseSecureToken): ToolboxEnterpriseAccountInfo {
        val response = session.getAsync(
            "${this.settingsManager.settings.enterprise?.auth?.baseUrl}${STRINGS[3]}",
            null,
            0L,
            null,
            secureToken.authorizationHeader
        ).second

        return jsonx.decodeFromString(ToolboxEnterpriseAccountInfo.serializer(), response.toString(Charsets.UTF_8))
    }

    override suspend fun logout(account: Account): Unit = throw NotImplementedError(STRINGS[18] + STRINGS[19])

    override fun loadAccount(userInfo: UserInfo): ToolboxEnterpriseAccount? = throw NotImplementedError(STRINGS[2] + STRINGS[5])

    private companion object {
        // String table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        val STRINGS: Array<String> = decodeTable() as Array<String>

        private fun decodeTable(): Array<String?> {
            val table = arrayOfNulls<String>(26)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0007'.code
            var offset = -1
            var key = 105
            var secondPart = false
            while (true) {
                offset++
                table[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '/'.code
                offset = -1
                key = 46
                secondPart = true
            }
            return table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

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
