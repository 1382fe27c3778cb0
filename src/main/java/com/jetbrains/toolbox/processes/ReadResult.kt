/*
 * Two outcomes only: output arrived, or nothing was readable yet.
 */
package com.jetbrains.toolbox.processes

/** What a non-blocking read of a process's output found. */
enum class ReadResult {
    NEW_DATA_ARRIVED,
    NOT_AVAILABLE,
}
