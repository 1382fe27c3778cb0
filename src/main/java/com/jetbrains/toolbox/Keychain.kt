/*
 * Secrets are addressed by a key and service pair, and fetching may return null.
 */
package com.jetbrains.toolbox

/** Keeps the app's secrets in the system keychain; an empty secret removes the entry. */
interface Keychain {
  fun writeToKeychain(key: String, secret: String, service: String)

  fun fetchFromKeychain(key: String, service: String): String?
}
