/*
 * Keeps secrets in the Secret Service through libsecret loaded with JNA. Each entry is stored
 * under a fixed schema with two string attributes, service and account, and lookup, store and
 * clear pass those attributes as name/value pairs. Every call reports failure through a GError
 * out-parameter, which checkError frees and turns into an IllegalStateException.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/** The freedesktop Secret Service through libsecret (JNA). */
class LinuxLibsecretKeychainBackend : KeychainBackend {

  /**
   * Loaded on first use; if libsecret cannot be loaded, that first call throws.
   */
  private val library: LibSecret by lazy { Native.load("secret-1", LibSecret::class.java) }

  /**
   * Built once; write() copies the fields into native memory before libsecret reads the struct.
   */
  private val schema: SecretSchema by lazy {
    SecretSchema().apply {
      name = "devtools.Secret"
      flags = 0
      // Only two of the 32 attribute slots are named; the rest keep a null name, which ends the
      // attribute list for libsecret.
      attributes[0].name = ATTRIBUTE_SERVICE
      attributes[1].name = ATTRIBUTE_ACCOUNT
      write()
    }
  }

  /** Available when the library loads and the service answers a lookup without an error. */
  override fun isAvailable(): Boolean {
    val error = PointerByReference()
    // A probe with empty service and account values: any secret found is freed unused, and only
    // the presence of an error matters.
    val found = library.secret_password_lookup_sync(schema, null, error, ATTRIBUTE_SERVICE, "", ATTRIBUTE_ACCOUNT, "", null)
    found?.let { library.secret_password_free(it) }
    return error.value == null
  }

  override fun getPassword(service: String, account: String): String? {
    val error = PointerByReference()
    // The varargs alternate attribute name and value and end with null, the terminator libsecret
    // expects.
    val found = library.secret_password_lookup_sync(schema, null, error, ATTRIBUTE_SERVICE, service, ATTRIBUTE_ACCOUNT, account, null)
    checkError(error)
    return found?.let {
      // The string is copied into the JVM before the native buffer is freed.
      val password = it.getString(0, "UTF-8")
      library.secret_password_free(it)
      password
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val error = PointerByReference()
    if (password.isEmpty()) {
      library.secret_password_clear_sync(schema, null, error, ATTRIBUTE_SERVICE, service, ATTRIBUTE_ACCOUNT, account, null)
    }
    else {
      // The item's label is the service and account joined by a space, for example "svc alice".
      library.secret_password_store_sync(schema, null, "$service $account", password, null, error,
                                         ATTRIBUTE_SERVICE, service, ATTRIBUTE_ACCOUNT, account, null)
    }
    checkError(error)
  }

  private fun checkError(error: PointerByReference) {
    // With no error it returns quietly; otherwise the message is read before g_error_free, since
    // the GError memory is gone afterwards.
    val value = error.value ?: return
    val message = GError(value).message
    library.g_error_free(value)
    throw IllegalStateException("Secret service error: $message")
  }

  @Suppress("FunctionName")
  private interface LibSecret : Library {
    fun secret_password_store_sync(schema: SecretSchema, collection: String?, label: String, password: String,
                                   cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Boolean

    fun secret_password_lookup_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Pointer?

    fun secret_password_clear_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Boolean

    fun secret_password_free(password: Pointer)

    fun g_error_free(error: Pointer)
  }

  @Structure.FieldOrder("name", "type")
  class SecretSchemaAttribute : Structure() {
    @JvmField var name: String? = null
    @JvmField var type: Int = 0 // SECRET_SCHEMA_ATTRIBUTE_STRING
  }

  @Structure.FieldOrder("name", "flags", "attributes", "reserved",
                        "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7")
  class SecretSchema : Structure() {
    @JvmField var name: String? = null
    @JvmField var flags: Int = 0
    /**
     * A fixed array of 32 attribute structs followed by reserved fields, laid out in the order
     * FieldOrder gives.
     */
    @JvmField var attributes: Array<SecretSchemaAttribute> = Array(32) { SecretSchemaAttribute() }
    @JvmField var reserved: Int = 0
    @JvmField var reserved1: Pointer? = null
    @JvmField var reserved2: Pointer? = null
    @JvmField var reserved3: Pointer? = null
    @JvmField var reserved4: Pointer? = null
    @JvmField var reserved5: Pointer? = null
    @JvmField var reserved6: Pointer? = null
    @JvmField var reserved7: Pointer? = null
  }

  @Structure.FieldOrder("domain", "code", "message")
  class GError(pointer: Pointer) : Structure(pointer) {
    @JvmField var domain: Int = 0
    @JvmField var code: Int = 0
    @JvmField var message: String? = null

    /**
     * Reads the fields from the native GError as soon as it is wrapped.
     */
    init {
      read()
    }
  }

  private companion object {
    const val ATTRIBUTE_SERVICE = "service"
    const val ATTRIBUTE_ACCOUNT = "account"
  }
}
