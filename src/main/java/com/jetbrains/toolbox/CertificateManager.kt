/*
 * Checks a certificate against the fingerprints in a text file, rereading the file on every check,
 * so edits to it apply at once. It also keeps unknown certificates in a list without duplicates.
 */
package com.jetbrains.toolbox

import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The server certificates the user accepted (their SHA-256 fingerprints, one a line, in a file under the app data),
 * and the unknown ones met since.
 */
class CertificateManager(private val file: File = StandardPaths.appLocalDataLocationFile / "accepted-certificates.txt") {
    private val pending = CopyOnWriteArrayList<X509Certificate>()

    /**
     * Two lowercase hex digits per digest byte, so every fingerprint is 64 characters.
     */
    private fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    private fun accepted(): Set<String> = if (file.isFile) file.readLines().map { it.trim() }.toSet() else emptySet()

    fun isKnownCertificate(cert: X509Certificate): Boolean = fingerprint(cert) in accepted()

    suspend fun addPendingCertificate(cert: X509Certificate) {
        // Certificates are compared with equals, so one met twice is kept once.
        if (pending.none { it == cert }) pending += cert
    }
}
