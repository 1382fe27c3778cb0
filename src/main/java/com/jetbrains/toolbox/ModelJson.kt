package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import kotlinx.serialization.Serializable

/** The tool list as the UI shows it: what the `model` call returns. */
@Serializable
data class ModelJson(
    val offline: List<ApplicationManagerModelLocalEntryModel>,
    val online: List<ApplicationManagerModelLocalEntryModel>,
    val detected: List<ApplicationManagerModelLocalEntryModel>,
    val remote: List<ApplicationManagerModelRemoteEntryModel>,
)
