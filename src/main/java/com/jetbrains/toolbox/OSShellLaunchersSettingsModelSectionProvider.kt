/*
 * Fills the shell-scripts section of a tool's settings model from the configured links folder and
 * the script-name resolver. Applying the section does nothing, so the section is display-only.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(private val selfSettings: SettingsManagerImpl,
                                                   private val resolver: OSShellLaunchersScriptNameResolver) : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val scriptsFolder = selfSettings.shellLinksFolderOrDefault
        // Only installed items with platform metadata are flagged as supported. The list holds the
        // names used by other items; if it contains this item's resolved name, the two names
        // clash.
        model.shellScripts = ShellScriptsModel(
            item.isInstalled && item.feedItem.intelliJPlatform != null,
            scriptsFolder != null,
            scriptsFolder,
            resolver.resolveDefaultItemPath(item),
            resolver.resolveItemPath(item),
            resolver.listOtherUsagesBut(item).keys.toList()
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // No change-able settings here
    }
}
