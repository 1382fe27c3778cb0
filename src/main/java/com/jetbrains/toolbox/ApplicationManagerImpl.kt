package com.jetbrains.toolbox

import unnamed.UIApiConnector

/** The application manager of the running app: it carries the UI's tool actions. */
class ApplicationManagerImpl(val uiApi: UIApiConnector, val notifications: Notifications = Notifications.create(uiApi)) {

    companion object {
        @JvmStatic fun getInstance(): Any? = null
        @JvmStatic fun setState(state: String) {}
        @JvmStatic fun getFlowGuard(): Any? = null
        @JvmStatic fun updateFlowGuard(value: String) {}
        @JvmStatic fun getFlowState(): Any? = null
        @JvmStatic fun getMarker(): Any? = null
        @JvmStatic fun XmlUtilExa(value: String) {}
    }
}
