/*
 * Builds the authorization header for a downloadable item from the primary JetBrains account
 * token. getAuthHeaderIfRequired calls getToken, which turns any exception from getTokenOrThrow
 * into null; getTokenOrThrow checks the authenticator's source and token type against entries of a
 * string table and then asks the account provider for a token. The table is decoded once by
 * buildStrings from two encoded blocks into nine entries. flowState is shared top-level state that
 * a token fetch replaces when the application reports a non-null flow state.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.errorResult

/**
 * Stays null until a successful token fetch sees a non-null flow state from
 * ApplicationManagerImpl.
 */
var flowState: Array<String?>? = null

suspend fun Authenticator.getTokenOrThrow(
    session: DownloadSession,
    jba: JetBrainsAccountProviderImpl,
    settingsManager: SettingsManager,
    forceRenew: Boolean = false
): JetBrainsAccountSecureToken? {

    // Only one source and token-type pair is accepted; any other authenticator throws, with its
    // own text appended to the message.
    if (source == strings[1] && tokenType == strings[0]) {
        val account =
            jba.primaryAccount.value ?: throw RuntimeException(strings[4])

        val token = jba.getToken(
            session,
            account,
            forceRenew
        )
        // After each such fetch, the array is replaced with five nulls, whatever it held before.
        if (ApplicationManagerImpl.getFlowState() != null) {
            flowState = arrayOfNulls(5)
        }
        return token
    } else {
        throw RuntimeException(strings[7] + this)
    }
}

suspend fun Authenticator.getToken(
    session: DownloadSession,
    jba: JetBrainsAccountProviderImpl,
    settingsManager: SettingsManager,
    forceRenew: Boolean = false
): JetBrainsAccountSecureToken? {
    // Throwable is caught, so failures from the provider as well as from the checks above all
    // reach callers as null.
    return try {
        getTokenOrThrow(
            session, jba, settingsManager, forceRenew
        )
    } catch (e: Throwable) {
        null
    }
}

suspend fun DownloadableItem.getAuthHeaderIfRequired(
    session: DownloadSession,
    jba: JetBrainsAccountProviderImpl,
    settingsManager: SettingsManager
): String? {

    // Items with no authenticator need no header.
    val auth = auth ?: return null
    // A null token is passed to errorResult with a message taken from the table.
    val authToken = auth.getToken(session, jba, settingsManager) ?: errorResult(strings[6])

    return authToken.authorizationHeader
}

/**
 * A fixed prefix from the table followed by the id token.
 */
val JetBrainsAccountSecureToken.authorizationHeader: String
    get() = strings[2] + idToken

private val strings = buildStrings()
private fun buildStrings(): Array<String> {
    val bytes = arrayOfNulls<String>(9)
    var decryptedStringsCounter = 0
    // Two blocks: the first is decoded with key 20, the second with key 15;
    // every chunk after the first in a block is prefixed by its length
    var dex = "taP?\u001ects\u0007|fl\$\u0004fe\u0007_`n9\u0014z1"
    var bytesDecrypted = dex.length
    var bytesStringLength = 8
    var bytesKey = 20
    var secondBlock = false
    var bytesPositionBuilder = -1
    while (true) {
        // Starting at -1 makes the first chunk cover characters 0 to 7; the character at 8 then
        // gives the next chunk's length, and this increment makes that chunk start at 9.
        bytesPositionBuilder++
        val rawBytesend = bytesPositionBuilder + bytesStringLength
        val rawBytesString = dex.substring(bytesPositionBuilder, rawBytesend)
        bytes[decryptedStringsCounter++] = decodeString(
            bytesKey, toObfuscatedChars(
                rawBytesString
            )
        )
        bytesPositionBuilder = rawBytesend
        // Reaching the end of a block ends it; the second block's end ends the loop.
        if (bytesPositionBuilder < bytesDecrypted) {
            bytesStringLength = dex[bytesPositionBuilder].code
            continue
        }
        if (secondBlock) {
            break
        }
        secondBlock = true
        dex = "unu\"\u000f3ohjf)F3dij4\"\u000frn&vq\"\u000f\u0017Hq41\u0009pesp`p\u0003`*uws>\u000fw*op\u0006spa#\u000fw!Hq41\u0009pesp`p\u001e|acp46\u0005a*rvqp\u000e|}hr{1\u000e\u0018Sp\u007f>\u0005dd&\u007fa\$\u0002vdrww1\u001ezeh\$4\u0006spa#\u000fw"
        bytesDecrypted = dex.length
        bytesStringLength = 26
        bytesKey = 15
        bytesPositionBuilder = -1
    }
    // The cast relies on both blocks together filling all nine slots.
    @Suppress("UNCHECKED_CAST")
    return bytes as Array<String>
}

private fun toObfuscatedChars(bytes: String): CharArray {
    val obfuscated = bytes.toCharArray()
    val offset = 5
    // Only a single-character chunk is changed, by an extra XOR with 5; longer chunks are returned
    // unchanged.
    if (obfuscated.size < 2) {
        obfuscated[0] = (obfuscated[0].code xor offset).toChar()
    }
    return obfuscated
}

private fun decodeString(key: Int, bytes: CharArray): String {
    for (i in bytes.indices) {
        // The mask is the key XORed with a constant chosen by the index modulo 7; with key 20,
        // index 8 uses 17, giving a mask of 5.
        bytes[i] = (bytes[i].code xor (key xor
                when (i % 7) {
                    0 -> 9
                    1 -> 17
                    2 -> 27
                    3 -> 95
                    4 -> 101
                    5 -> 28
                    else -> 5
                })).toChar()
    }
    // Interning makes each entry the pooled instance of an equal string.
    return String(bytes).intern()
}
