/*
 * Parses the leading dotted number of a version text into integers and orders versions by those,
 * treating missing components as zero.
 */
package com.jetbrains.toolbox.datamodel

/** A dotted numeric version ("2024.1.3", "6.5.0-18-generic"), compared component by component; text that does not parse has no components. */
class Version(private val text: String) : Comparable<Version> {
    val components: List<Int> =
        Regex("^\\d+(\\.\\d+)*").find(text.trim())?.value?.split('.')?.mapNotNull { it.toIntOrNull() } ?: emptyList()

    fun majorVersion(): Int = components.getOrElse(0) { 0 }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            // Shorter lists are padded with zeros: 8.1 against 8.1.3 compares 8 with 8, then 1
            // with 1, then 0 with 3, giving a negative result.
            val diff = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    /**
     * Trailing zeros are dropped so that 1.0 and 1, which compare equal, also hash equal.
     */
    override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = text

    companion object {
        val ZERO = Version("0")
    }
}
