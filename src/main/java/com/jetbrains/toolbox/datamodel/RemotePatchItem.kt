/*
 * Describes a downloadable patch between two builds for one OS. Its JSON url key fills
 * downloadUrl, and size serves as downloadSize for the verifier.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A patch that turns build `buildFrom` of a tool into `buildTo` on one platform. */
@Serializable
data class RemotePatchItem(
    val applicationType: String = "",
    val buildFrom: String = "",
    val buildTo: String = "",
    val os: RemoteOs,
    @SerialName("url") override val downloadUrl: String = "",
    val size: Long = 0,
    override val checksums: List<Checksum> = emptyList(),
    override val auth: Authenticator? = null,
) : DownloadableItem, RemoteSignatureItem {
    override val downloadSize: Long get() = size

    /**
     * Rejects entries whose defaults survived decoding, including a zero or negative size.
     */
    fun isValid(): Boolean =
        applicationType.isNotEmpty() && buildFrom.isNotEmpty() && buildTo.isNotEmpty() && downloadUrl.isNotEmpty() && size > 0
}
