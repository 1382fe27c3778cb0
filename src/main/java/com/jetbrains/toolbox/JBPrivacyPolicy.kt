/*
 * Consent is set by the suspending accept and read synchronously by isAccepted.
 */
package com.jetbrains.toolbox

/** The privacy-policy consent: accepting stores the bundled policy's version, rejecting ends the program. */
interface JBPrivacyPolicy {
  suspend fun accept(accepted: Boolean)
  fun isAccepted(): Boolean
}
