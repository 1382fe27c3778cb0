/*
 * Holds one extra install step's commands, each an executable with its arguments.
 */
package com.jetbrains.toolbox.datamodel

/** A post-install or pre-uninstall step of a feed item: commands that handlers may rewrite or clean up after. */
class AdditionalInstallStep(val commands: List<Command>) {
  class Command(val executable: String, val arguments: List<String>)
}
