/*
 * Exposes the current settings and their change events; getSettings only reads the property.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

/** Holds the app's own settings and signals each change with the old and the new value. */
interface SettingsManager {
    val settings: SelfSettings
    val settingsChanged: Slot<Pair<SelfSettings, SelfSettings>>
}

fun SettingsManager.getSettings(): SelfSettings = settings
