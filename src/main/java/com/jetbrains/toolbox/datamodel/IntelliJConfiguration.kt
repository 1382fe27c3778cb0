package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Where an IDE keeps its configuration: the folder name pattern (`*` for any text) and its recent-projects file. */
@Serializable
data class IntelliJConfiguration(
    val directory: String = "",
    val recentProjectsFilename: String = "",
)
