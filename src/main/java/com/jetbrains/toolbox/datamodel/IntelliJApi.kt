package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The body posted to a running IDE's local server: the build and version it can move to. */
@Serializable
data class IntelliJApiUpdateNotification(val build: String, val version: String)

/** A running IDE's answer to a notification: what it chose, and its process id. */
@Serializable
data class IntelliJApiNotificationResponse(val status: String, val pid: Long = 0)
