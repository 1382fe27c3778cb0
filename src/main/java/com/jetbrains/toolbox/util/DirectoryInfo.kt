package com.jetbrains.toolbox.util

/** The size and file count of a folder, and the free space where it lies. */
data class DirectoryInfo(val size: Long, val files: Int, val freeSpace: Long)
