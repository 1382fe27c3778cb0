package com.jetbrains.toolbox.datamodel

/** A dotted numeric version ("2024.1.3"), compared component by component; text that does not parse has no components. */
class Version(private val text: String) : Comparable<Version> {
  val components: List<Int> =
    text.trim().split('.').map { it.toIntOrNull() }.let { parts -> if (null in parts) emptyList() else parts.filterNotNull() }

  fun majorVersion(): Int = components.firstOrNull() ?: 0

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val result = (components.getOrNull(i) ?: 0).compareTo(other.components.getOrNull(i) ?: 0)
      if (result != 0) return result
    }
    return 0
  }

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

  override fun toString(): String = text

  companion object {
    val ZERO = Version("0")
  }
}
