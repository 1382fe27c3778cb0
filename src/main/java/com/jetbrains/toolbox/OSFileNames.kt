/*
 * Checks and cleans names meant as single file names, using one shared pattern and length limit.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Matches backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
 * control chars 0 to 31.
 */
private val RESTRICTED_FILENAME_CHARS = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")
private const val MAX_FILENAME_LENGTH = 100

/** A bare file name: not empty, no folder separators, no chars the file systems refuse, not `.` or `..`. */
fun isAllowedFilename(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && !RESTRICTED_FILENAME_CHARS.containsMatchIn(name) &&
        name.length <= MAX_FILENAME_LENGTH

/** A text made fit for a file name: restricted chars dropped, trimmed, cut to the longest name allowed. */
fun replaceRestrictedCharsAndTruncate(name: String): String =
    name.replace(RESTRICTED_FILENAME_CHARS, "").trim().take(MAX_FILENAME_LENGTH).trim()
