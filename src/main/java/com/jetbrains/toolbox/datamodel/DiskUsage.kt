package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The disk space the tools' older builds and the download cache take, in bytes. */
@Serializable
data class DiskUsage(val totalApplicationSize: Long = 0, val downloadCacheSize: Long = 0)
