/*
 * Serializable records of how a project opens: the tool channels offered for it, its
 * version-control source, the theme for its icon and its default channel.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A tool channel a project can be opened with. */
@Serializable
data class OpenItem(
  val key: String,
  val applicationType: String,
  val channelId: String,
  val installed: Boolean = false,
) : Comparable<OpenItem> {
  /**
   * Installed items come first, because false sorts before true for !installed; ties go by
   * application type, then channel, then key.
   */
  override fun compareTo(other: OpenItem): Int =
    compareValuesBy(this, other, { !it.installed }, { it.applicationType }, { it.channelId }, { it.key })
}

/** Version-control information of a project. */
@Serializable
data class VcsInfo(val type: String, val url: String = "")

/** The UI theme, for choosing a project icon. */
enum class Theme { Light, Dark }

/** The tool channel a project opens with by default. */
@Serializable
data class ApplicationIdAndChannel(val applicationId: String, val channelId: String) {
  companion object {
    val empty = ApplicationIdAndChannel("", "")
  }
}
