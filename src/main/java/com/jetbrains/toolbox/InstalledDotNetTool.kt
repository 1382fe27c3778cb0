/*
 * Describes an installed .NET tool by its file path, vsVersion and vsVersionMinor numbers, short
 * name, hive string and wave number.
 */
package com.jetbrains.toolbox

import java.io.File

private data class InstalledDotNetTool(val path: File,
                                       val vsVersion: Int,
                                       val vsVersionMinor: Int,
                                       val shortName: String,
                                       val hive: String,
                                       val wave: Int)
