package com.jetbrains.toolbox

/** Stops the normal start-up after a start-up task (a self-install, a hand-over to the running instance) is done. */
class ExitAfterStartupTaskPerformedException(message: String) : RuntimeException(message)
