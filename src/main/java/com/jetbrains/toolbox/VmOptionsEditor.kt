/*
 * Reads and writes JVM option files as an editable list of lines.
 */
package com.jetbrains.toolbox

import java.io.File

/** The lines of an IDE's `.vmoptions` file, one JVM option a line. */
class VmOptionsEditor(val options: MutableList<String>) {

    fun save(path: File) {
        path.parentFile?.mkdirs()
        // Lines are joined with the platform separator and end with one, so an empty list writes a
        // single separator.
        path.writeText(options.joinToString(System.lineSeparator(), postfix = System.lineSeparator()))
    }

    companion object {
        /**
         * A missing file gives an empty list, and blank lines are dropped on read.
         */
        fun readVmOptions(path: File): VmOptionsEditor =
            VmOptionsEditor(if (path.isFile) path.readLines().filter { it.isNotBlank() }.toMutableList() else mutableListOf())
    }
}
