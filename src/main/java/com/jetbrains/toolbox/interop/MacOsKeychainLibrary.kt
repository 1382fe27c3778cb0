/*
 * Declares the keychain and CoreFoundation functions that JNA binds, plus the C structures for
 * item attributes. The Sec functions return an OSStatus, where 0 means success.
 * SecCopyErrorMessageString turns a failing status into a CFString, which is read through
 * CFStringGetLength and CFStringGetCharacterAtIndex.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/** The Security and CoreFoundation calls of the macOS keychain (JNA). */
@Suppress("FunctionName")
interface MacOsKeychainLibrary : Library {
  /**
   * Names and password are passed as byte arrays, with their lengths given separately.
   */
  fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?,
                                    passwordLength: Int, passwordData: ByteArray?, itemRef: Pointer? = null): Int

  /**
   * A null attrList leaves the attributes unchanged and replaces only the data.
   */
  fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

  /**
   * On success, passwordData points at memory the caller frees with SecKeychainItemFreeContent,
   * and itemRef holds a reference that is released with CFRelease.
   */
  fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?,
                                     passwordLength: IntArray?, passwordData: PointerByReference?, itemRef: PointerByReference?): Int

  fun SecKeychainItemDelete(itemRef: Pointer): Int

  fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

  fun CFStringGetLength(theString: Pointer): Long

  /**
   * CFIndex is pointer-sized, hence Long; the returned character is one UTF-16 unit.
   */
  fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

  fun CFRelease(cf: Pointer)

  fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
}

/** `SecKeychainAttribute`: one attribute of a keychain item. */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure() {
  @JvmField var tag: Int = 0
  @JvmField var length: Int = 0
  @JvmField var data: Pointer? = null
}

/** `SecKeychainAttributeList`: [count] attributes starting at [attr]. */
@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
  @JvmField var count: Int = 0
  @JvmField var attr: Pointer? = null
}

/** `SecKeychainAttributeInfo`: the tags and formats of the attributes asked for. */
@Structure.FieldOrder("count", "tag", "format")
class SecKeychainAttributeInfo : Structure() {
  @JvmField var count: Int = 0
  @JvmField var tag: Pointer? = null
  @JvmField var format: Pointer? = null
}
