/*
 * Loads the trusted certificates once, when an instance is built, and checks each feed against
 * them with BouncyCastle's CMS classes before its content is used.
 */
package com.jetbrains.toolbox

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Checks signed feeds: CMS SignedData (DER) with the content inside, signed by one of the certificates in
 * the resource [certificatesResource] (PEM). [verify] returns the signed content.
 */
class SignatureManager(certificatesResource: String = DEFAULT_CERTIFICATES) {
    /**
     * A missing resource makes the constructor throw; every certificate in the PEM stream is
     * trusted.
     */
    private val trusted: List<X509Certificate> =
        (SignatureManager::class.java.getResourceAsStream(certificatesResource) ?: error("No certificates at $certificatesResource"))
            .use { CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate } }

    fun verify(data: ByteArray): ByteArray {
        val signed = CMSSignedData(data)
        // Only signed data that carries its content is accepted; a detached signature has none and
        // throws.
        val content = signed.signedContent?.content as? ByteArray ?: error("The signed data holds no content")
        val signers = signed.signerInfos.signers
        if (signers.isEmpty()) error("The data is not signed")
        // Every signer must map to a trusted certificate and verify against it; one failing signer
        // throws, so content is returned only when all of them pass.
        for (signer in signers) {
            val certificate = trustedCertificateOf(signer) ?: error("Signed by an unknown certificate")
            if (!signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate))) error("The signature does not match")
        }
        return content
    }

    /**
     * Matches the signer's identifier against each trusted certificate in turn, using the first
     * that fits.
     */
    private fun trustedCertificateOf(signer: SignerInformation): X509Certificate? =
        trusted.firstOrNull { signer.sid.match(X509CertificateHolder(it.encoded)) }

    companion object {
        const val DEFAULT_CERTIFICATES = "/certificates/feed.pem"
    }
}
