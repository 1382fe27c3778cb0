/*
 * Contract for resolving a channel from its directory and ids, and for checking install state.
 */
package com.jetbrains.toolbox

import java.io.File

interface LocalChannelProvider {
  fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

  fun isInstalling(channel: LocalChannel): Boolean
}
