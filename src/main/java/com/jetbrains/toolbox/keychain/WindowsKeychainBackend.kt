/*
 * Keeps secrets as generic credentials in the Windows Credential Manager, called through advapi32
 * with JNA in its Unicode form. Each service and account pair maps to one target name, passwords
 * are stored as UTF-8 bytes, and an empty password deletes the credential. Credential maps the
 * native struct, and every buffer returned by CredRead is released with CredFree.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import com.sun.jna.win32.W32APITypeMapper

/** The Windows Credential Manager (advapi32 through JNA): one generic credential per service and account. */
class WindowsKeychainBackend : KeychainBackend {

  private val advapi: CredentialsLibrary by lazy {
    Native.load("advapi32", CredentialsLibrary::class.java, W32APIOptions.UNICODE_OPTIONS)
  }

  /**
   * Only checks the platform; the library itself loads on first use.
   */
  override fun isAvailable(): Boolean = OS.isWindows

  override fun getPassword(service: String, account: String): String? {
    val found = PointerByReference()
    // A missing credential (ERROR_NOT_FOUND) reads as null; any other failure throws with the
    // Windows error code.
    if (!advapi.CredRead(targetName(service, account), CRED_TYPE_GENERIC, 0, found)) {
      val error = Native.getLastError()
      if (error == ERROR_NOT_FOUND) return null
      throw IllegalStateException("Cannot read the credential: error $error")
    }
    // The finally block frees the credential CredRead allocated on every path, including the early
    // null return.
    try {
      val credential = Credential(found.value)
      // An empty blob also reads as null, matching the rule that an empty password means no entry.
      if (credential.CredentialBlobSize == 0 || credential.CredentialBlob == null) return null
      return credential.CredentialBlob!!.getByteArray(0, credential.CredentialBlobSize).toString(Charsets.UTF_8)
    }
    finally {
      advapi.CredFree(found.value)
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val target = targetName(service, account)
    if (password.isEmpty()) {
      // Deleting a credential that does not exist counts as success.
      if (!advapi.CredDelete(target, CRED_TYPE_GENERIC, 0)) {
        val error = Native.getLastError()
        if (error != ERROR_NOT_FOUND) throw IllegalStateException("Cannot delete the credential: error $error")
      }
      return
    }
    val bytes = password.toByteArray(Charsets.UTF_8)
    // The bytes are copied into native memory because the struct's blob is a pointer.
    val blob = Memory(bytes.size.toLong())
    blob.write(0, bytes, 0, bytes.size)
    val credential = Credential().apply {
      Type = CRED_TYPE_GENERIC
      TargetName = target
      UserName = account
      CredentialBlobSize = bytes.size
      CredentialBlob = blob
      // Persisted for the local machine, so the credential outlives the logon session.
      Persist = CRED_PERSIST_LOCAL_MACHINE
    }
    try {
      if (!advapi.CredWrite(credential, 0)) {
        throw IllegalStateException("Cannot write the credential: error ${Native.getLastError()}")
      }
    }
    finally {
      // Both copies of the password are zeroed whether or not CredWrite succeeded.
      blob.clear()
      bytes.fill(0)
    }
  }

  /**
   * For example, service "svc" and account "alice" give the target "svc/alice".
   */
  private fun targetName(service: String, account: String) = "$service/$account"

  @Suppress("FunctionName")
  private interface CredentialsLibrary : StdCallLibrary {
    fun CredRead(targetName: String, type: Int, flags: Int, credential: PointerByReference): Boolean
    fun CredWrite(credential: Credential, flags: Int): Boolean
    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
    fun CredFree(buffer: Pointer)
  }

  @Suppress("PropertyName")
  @Structure.FieldOrder("Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
                        "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName")
  /**
   * Fields follow the CREDENTIALW layout, with strings as UTF-16 through the Unicode type mapper.
   */
  class Credential() : Structure(W32APITypeMapper.UNICODE) {
    @JvmField var Flags: Int = 0
    @JvmField var Type: Int = 0
    @JvmField var TargetName: String? = null
    @JvmField var Comment: String? = null
    @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
    @JvmField var CredentialBlobSize: Int = 0
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist: Int = 0
    @JvmField var AttributeCount: Int = 0
    @JvmField var Attributes: Pointer? = null
    @JvmField var TargetAlias: String? = null
    @JvmField var UserName: String? = null

    /**
     * Wraps memory returned by CredRead and reads its fields from it.
     */
    constructor(pointer: Pointer) : this() {
      useMemory(pointer)
      read()
    }
  }

  private companion object {
    const val CRED_TYPE_GENERIC = 1
    const val CRED_PERSIST_LOCAL_MACHINE = 2
    const val ERROR_NOT_FOUND = 1168
  }
}
