/*
 * Reads the Linux os-release file once, on the first access of linuxOsReleaseInfo; a missing or
 * unreadable file gives empty strings.
 */
package com.jetbrains.toolbox

import java.io.File

/** The Linux distribution's name and version, from os-release; empty where it cannot be read. */
class OsReleaseInfo(val name: String?, val version: String?)

val linuxOsReleaseInfo: OsReleaseInfo by lazy {
  /**
   * /etc/os-release is tried first. Lines without '=' are dropped, later '=' stay in the value,
   * and VERSION_ID="22.04" yields 22.04.
   */
  val values = listOf("/etc/os-release", "/usr/lib/os-release").map(::File).firstOrNull { it.isFile }
    ?.let { file -> runCatching { file.readLines() }.getOrDefault(emptyList()) }.orEmpty()
    .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 } }
    .associate { (key, value) -> key.trim() to value.trim().removeSurrounding("\"") }
  OsReleaseInfo(values["NAME"] ?: "", values["VERSION_ID"] ?: "")
}
