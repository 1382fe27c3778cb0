package com.jetbrains.toolbox

class SingleApplicationInstanceController(private val uniqueKey: String) {

    fun isMasterInstance(): Boolean {
        TODO()
    }

    fun sendMessageToMasterInstance(message: String): Boolean {
        TODO()
    }

    fun messageAvailable(messages: Map<String, String>) {
        TODO()
    }

    fun checkForMessage() {
        TODO()
    }
}
