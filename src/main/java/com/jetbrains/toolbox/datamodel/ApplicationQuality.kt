/*
 * Defines serializable quality and major-version levels, each a name with an order; a level is
 * valid only with a non-empty name and a positive order.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A named quality level of builds; a lower order is more stable. */
@Serializable
data class ApplicationQuality(val name: String = "", val order: Int = 0) {
    val isValid: Boolean get() = name.isNotEmpty() && order > 0

    /**
     * Example: Release (order 1) is better than a level of order 3; equal orders are not better
     * either way.
     */
    fun isBetterThan(other: ApplicationQuality): Boolean = order < other.order

    companion object {
        val default = ApplicationQuality("Release", 1)
    }
}

/** The major release a build belongs to (for example 2024.1), ordered by `order`. */
@Serializable
data class ApplicationMajorVersion(val name: String = "", val order: Int = 0) {
    val isValid: Boolean get() = name.isNotEmpty() && order > 0

    companion object {
        val MAX = ApplicationMajorVersion("latest", Int.MAX_VALUE)
    }
}
