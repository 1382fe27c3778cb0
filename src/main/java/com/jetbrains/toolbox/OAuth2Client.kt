/*
 * Runs the browser sign-in of OAuth2 with PKCE for one attempt. Construction draws a random code
 * verifier and state and builds authUrl from them. After the browser redirects back, exchangeCode
 * checks the state and hands the code to the subclass's getRequestToken. refresh later renews the
 * token through getRefreshToken. Subclasses send both requests through getToken, which posts a
 * form to the token URL and decodes the answer. An instance serves a single attempt, because the
 * verifier and state are fixed when it is created.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.tinylog.kotlin.Logger

/** The user refused the sign-in, or its answer does not belong to this client. */
class AuthorizationRejectionException(message: String) : Exception(message)

/** An OAuth2 authorization-code client with PKCE: the authorization URL, the code exchange and the token refresh. */
abstract class OAuth2Client(
    val clientId: String,
    val redirectUrl: String,
    customAuthorizationUrl: String,
    requestedScopes: List<String>,
    private val customTokenUrl: String,
    accessType: String = "offline",
) {
    /**
     * 32 random bytes give 43 URL-safe chars without padding.
     */
    protected val myCodeVerifier: String = randomText(32)
    /**
     * The state ties the redirect to this client; 16 bytes give 22 chars.
     */
    protected val myState: String = randomText(16)

    /** The URL to open in the browser. */
    val authUrl: String = serverUrl(customAuthorizationUrl) + (if ('?' in customAuthorizationUrl) "&" else "?") +
        listOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUrl,
            "scope" to requestedScopes.joinToString(" "),
            "state" to myState,
            "code_challenge" to codeChallenge(myCodeVerifier),
            "code_challenge_method" to "S256",
            "access_type" to accessType,
        ).joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }

    abstract suspend fun getRequestToken(session: DownloadSession, code: String): OAuth2Token?

    abstract suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token?

    /** Exchanges the code of the redirect [uri] for a token. */
    suspend fun exchangeCode(session: DownloadSession, uri: URI): OAuth2Token {
        val query = parseQuery(uri)
        query["error"]?.let { throw AuthorizationRejectionException("Sign-in refused: $it") }
        // A missing or different state is rejected before the code is used, so an answer meant for
        // another attempt is never exchanged.
        if (query["state"] != myState) throw AuthorizationRejectionException("Sign-in answer with another state")
        val code = query["code"] ?: throw AuthorizationRejectionException("Sign-in answer without a code")
        // A null token from the subclass becomes an IllegalStateException.
        return getRequestToken(session, code) ?: error("No token for the sign-in code")
    }

    /** A fresh token for [token]; the refresh token is kept when the answer has none. */
    suspend fun refresh(session: DownloadSession, token: OAuth2Token): OAuth2Token? {
        // Without a refresh token nothing can be renewed, so null is returned instead of an
        // exception.
        val refreshToken = token.refreshToken ?: return null
        val fresh = getRefreshToken(session, refreshToken) ?: return null
        // When the answer carries no refresh token, the old one is copied in so that the next
        // refresh still works.
        return if (fresh.refreshToken == null) fresh.copy(refreshToken = refreshToken) else fresh
    }

    protected suspend fun getToken(session: DownloadSession, params: Map<String, String>, authorization: String? = null): OAuth2Token? {
        val (result, body) = session.postForm(customTokenUrl, params, authorization)
        // Any result other than Downloaded is logged and returns null, so callers see a failed
        // request the same way as a missing token.
        if (result !is DownloadResult.Downloaded) {
            Logger.warn("Token request to $customTokenUrl failed: $result")
            return null
        }
        // The body is decoded as UTF-8 JSON, and a malformed body throws instead of returning
        // null.
        return jsonx.decodeFromString(OAuth2Token.serializer(), body.toString(Charsets.UTF_8))
    }

    private companion object {
        /**
         * One SecureRandom serves all instances.
         */
        val random = SecureRandom()

        fun randomText(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

        /**
         * The S256 challenge is the unpadded URL-safe Base64 of the SHA-256 of the verifier's
         * ASCII bytes, which gives 43 chars.
         */
        fun codeChallenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }
}
