/*
 * Calls the Objective-C runtime through JNA, loading libobjc and Foundation lazily on first use.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

/** An Objective-C object or class reference. */
data class ID(val value: Long)

/** The Objective-C runtime of macOS through JNA: classes, messages and strings. */
object Foundation {
  private val objc: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }
  private val foundation: NativeLibrary by lazy { NativeLibrary.getInstance("Foundation") }

  /**
   * objc_getClass returns nil for an unknown name, which comes back as an ID of 0.
   */
  fun getClass(name: String): ID =
    ID(objc.getFunction("objc_getClass").invokeLong(arrayOf(name)))

  private fun selector(name: String): Pointer =
    objc.getFunction("sel_registerName").invokePointer(arrayOf(name))

  fun invoke(receiver: ID, selector: String, vararg args: Any?): ID {
    // IDs are passed as NativeLong so they take pointer width; the result is read as a long and
    // wrapped as an ID.
    val nativeArgs = args.map { if (it is ID) NativeLong(it.value) else it }.toTypedArray()
    return ID(objc.getFunction("objc_msgSend").invokeLong(arrayOf(NativeLong(receiver.value), selector(selector), *nativeArgs)))
  }

  fun nsString(text: String): ID {
    foundation // the NSString class comes with Foundation
    return invoke(getClass("NSString"), "stringWithUTF8String:", text)
  }
}
