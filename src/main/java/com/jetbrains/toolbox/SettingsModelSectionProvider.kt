/*
 * Contract for components that fill a feed item's section of a tool settings model and later apply
 * it back.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
