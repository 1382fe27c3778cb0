/*
 * Marks whether an extra install step runs after install or before uninstall.
 */
package com.jetbrains.toolbox

/** The phase of an additional install step. */
enum class InstallStage {
  AfterInstall,
  BeforeUninstall
}
