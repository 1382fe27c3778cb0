/*
 * Wraps a JNI call that repoints macOS Dock entries after an app moves, turning a missing native
 * library into a false result.
 */
package com.jetbrains.toolbox.interop

import org.tinylog.kotlin.Logger

/** macOS functions that only the app's own native library provides (JNI). */
object NativeInteropMacOs {
    init {
        // A load failure is swallowed so the object still initialises; the missing link shows up
        // later as UnsatisfiedLinkError.
        runCatching { System.loadLibrary("devtools_native") }
    }

    /**
     * Points the Dock items that lie in the channel folder at the new app; true when the app was docked.
     * Without the native library nothing is docked: the caller does not catch, so this fails softly.
     */
    fun updateDockedAppPathMac(channelDirPath: String, newAppPath: String): Boolean =
        try {
            updateDockedAppPath(channelDirPath, newAppPath)
        } catch (e: UnsatisfiedLinkError) {
            Logger.warn("Dock items not updated: " + e.message)
            false
        }

    @JvmStatic
    private external fun updateDockedAppPath(channelDirPath: String, newAppPath: String): Boolean
}
