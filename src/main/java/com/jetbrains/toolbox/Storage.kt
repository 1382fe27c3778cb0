package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/** A snapshot of the app's persisted state. */
@Serializable
data class Storage(
  val privacyPolicyAccepted: Boolean = false,
  val privacyPolicyVersion: String = "",
)
