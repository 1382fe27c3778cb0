package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A token endpoint's reply: access, refresh and id tokens and their lifetime; [issuedAt] is when it came (epoch ms). */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("issued_at") val issuedAt: Long = System.currentTimeMillis(),
) {
    /** True a minute before the token ends; a token without a lifetime does not expire. */
    val isExpired: Boolean
        get() = expiresIn > 0 && System.currentTimeMillis() > issuedAt + expiresIn * 1000 - 60_000
}
