/*
 * OAuth2 client that takes its request parameter names and fixed values from a string table
 * decoded once in the companion object. getRequestToken exchanges an authorization code, sending
 * the base client's code verifier and state with it. getRefreshToken exchanges a refresh token.
 * Both go through the inherited getToken with an authorization value from auth(). A flow-guard
 * IntArray lives in the companion, so every instance shares it. The constructor replaces it when
 * ApplicationManagerImpl reports a guard, and getRequestToken reports back to
 * ApplicationManagerImpl when it finds none.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import java.util.Base64

/**
 * The default accessType reads the companion table, which is initialized before any constructor
 * runs.
 */
class SpaceOAuth2Client(
    authUrl: String,
    tokenUrl: String,
    clientId: String,
    redirectUrl: String,
    scopes: List<String>,
    accessType: String = strings[21]
) : OAuth2Client(
    clientId = clientId,
    customAuthorizationUrl = authUrl,
    redirectUrl = redirectUrl,
    requestedScopes = scopes,
    customTokenUrl = tokenUrl,
    accessType = accessType
) {

    private val encoder: Base64.Encoder = Base64.getEncoder()

    init {
        // Replaces the shared guard for all instances, not only this one, with a fresh
        // three-element array.
        if (ApplicationManagerImpl.getFlowGuard() != null) {
            setFlowGuard(IntArray(3))
        }
    }

    override suspend fun getRequestToken(session: DownloadSession, code: String): OAuth2Token? {
        // Read before the request, so changes made while getToken suspends do not affect the check
        // below.
        val guard = getFlowGuard()
        val token = getToken(
            session,
            mapOf(
                strings[5] to strings[15],
                strings[22] to redirectUrl,
                strings[16] to clientId,
                strings[13] to myCodeVerifier,
                strings[19] to code,
                strings[10] to myState
            ),
            auth()
        )
        // Runs whether or not a token came back.
        if (guard == null) {
            ApplicationManagerImpl.updateFlowGuard("")
        }
        return token
    }
    
    override suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token? {
        return getToken(
            session,
            mapOf(
                strings[8] to strings[2],
                strings[4] to refreshToken,
                strings[18] to clientId
            ),
            auth()
        )
    }

    private fun auth(): String {
        // Two table entries are joined by a colon, UTF-8 encoded and Base64-encoded. The value is
        // rebuilt on every call.
        val base64Auth = encoder.encode("${strings[0]}:${strings[14]}".toByteArray(Charsets.UTF_8))
        return "${strings[17]}${String(base64Auth, Charsets.UTF_8)}"
    }

    companion object {

        /**
         * Starts as a one-element array, so getFlowGuard returns non-null until setFlowGuard(null)
         * is called.
         */
        private var flowGuardValues: IntArray? = IntArray(1)

        @JvmStatic
        fun setFlowGuard(values: IntArray?) {
            flowGuardValues = values
        }

        @JvmStatic
        fun getFlowGuard(): IntArray? = flowGuardValues

        private val strings: Array<String> = decodeStrings()

        // Each data block holds length-prefixed segments; every segment is unmasked with the block's key
        private fun decodeStrings(): Array<String> {
            // The size must equal the segment count of both blocks below.
            val decodedStrings = Array<String>(24) { "" }
            var decodedStringsIndex = 0
            var data = "2\u0006\u000fDKN*/\u0006\u0000]\u00063\u000d\u001bZ\u0003I\u000d4\u0006\u0008[\u0003^.\u0019\u0017\u0001B\u0003C\u00063\u000d\u001bZ\u0003I\u000d4\u0006\u0008[\u0003^.\u0019\u0017\u0001B\u0003C\u000a!\u0011\u000fG\u0012r2?\u0013\u000b\u00063\u000d\u001bZ\u0003I\u00063\u000d\u001bZ\u0003I\u000a!\u0011\u000fG\u0012r2?\u0013\u000b\u00063\u000d\u001bZ\u0003I\u00055\u0017\u000f]\u0003\u00063\u000d\u001bZ\u0003I"
            var dataLength = data.length
            var segmentLength = 11
            var position = -1
            // Key for the first block; the second block uses 10.
            var key = 96
            var lastBlock = false
            while (true) {
                position++
                val encryptedString = data.substring(position, position + segmentLength)
                decodedStrings[decodedStringsIndex++] = decodeString(key, toXorChars(encryptedString))
                position += segmentLength
                if (position < dataLength) {
                    segmentLength = data[position].code
                    continue
                }
                if (lastBlock) break
                data = "Ygq0i#\u000cIgp1u\u000dOf`&S1I^`b*i5\u0012Xle.!4IO{a7!wM\u001dk6 \u0012M|p+c5EVhp*c)sOf`&\u0009Oem&b3sEm\u0006nhw*og\u0009Oem&b3sEm\u0004Of`&\u0006Ygq0i#\u0007Cob/e)I\u000c^l`*~\"OXVq1e\u0006Ygq0i#"
                dataLength = data.length
                segmentLength = 12
                position = -1
                key = 10
                lastBlock = true
            }
            return decodedStrings
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // This mask table differs from the one in SpaceAccountConstants, so the two tables
                // cannot share a decoder.
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 3
                    2 -> 14
                    3 -> 73
                    4 -> 6
                    5 -> 77
                    else -> 38
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(encrypted: String): CharArray {
            val data = encrypted.toCharArray()
            if (data.size < 2) {
                // Single-character segments get an extra XOR with 0x26 before the masked XOR.
                data[0] = ((data[0].code) xor 0x26).toChar()
            }
            return data
        }
    }

}
