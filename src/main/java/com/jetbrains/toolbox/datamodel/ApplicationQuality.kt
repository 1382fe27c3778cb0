package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A named quality level of builds; a lower order is more stable. */
@Serializable
data class ApplicationQuality(val name: String = "", val order: Int = 0) {
    val isValid: Boolean get() = name.isNotEmpty()

    fun isBetterThan(other: ApplicationQuality): Boolean = order < other.order

    companion object {
        val default = ApplicationQuality("release", 0)
    }
}
