package com.jetbrains.toolbox

/** A process id, as passed to [Processes.waitForPid]. */
@JvmInline
value class Pid(val value: Long)
