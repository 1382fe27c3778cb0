/*
 * Exposes a JNI list of Visual Studio instances as callbacks with four texts each.
 */
package com.jetbrains.toolbox.interop

/**
 * Windows functions that only the app's own native library provides (JNI). Without that library a call
 * throws [UnsatisfiedLinkError], which its callers catch.
 */
object NativeInteropWin32 {
    init {
        runCatching { System.loadLibrary("devtools_native") }
    }

    /** Calls [callback] with the id, name, version and install folder of each Visual Studio 2017+ instance. */
    fun enumerateVisualStudio2017PlusInstances(callback: (String, String, String, String) -> Unit) {
        val found = enumerateVisualStudioInstances()
        // The array is read in groups of four: eight texts give two callbacks, and a trailing
        // incomplete group is skipped.
        for (i in 0 until found.size / 4) callback(found[i * 4], found[i * 4 + 1], found[i * 4 + 2], found[i * 4 + 3])
    }

    /** Four texts per instance: id, name, version, location. */
    @JvmStatic
    private external fun enumerateVisualStudioInstances(): Array<String>
}
