/*
 * Implemented by the file, libsecret and Windows backends; secrets are addressed by service and
 * account.
 */
package com.jetbrains.toolbox.keychain

/** One platform keychain driver. An empty password deletes the entry. */
interface KeychainBackend {
  fun isAvailable(): Boolean

  fun getPassword(service: String, account: String): String?

  fun setPassword(service: String, account: String, password: String)
}
