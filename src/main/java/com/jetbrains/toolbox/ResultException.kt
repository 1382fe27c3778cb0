package com.jetbrains.toolbox

/** A failure whose message is meant for the user. */
class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
