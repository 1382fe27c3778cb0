/*
 * Wraps a platform X509TrustManager so that server chains are still judged by it. When that check
 * fails, each certificate in the chain that the CertificateManager does not already know is
 * registered with it as pending, and then the original exception is rethrown. Client checks always
 * throw, and no accepted issuers are reported. The companion object decodes its message strings
 * once, when the class is initialised.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class CustomTrustManager(val trustManager: X509TrustManager, private val certificateManager: CertificateManager) : X509TrustManager by trustManager {

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A passing check records nothing, so only rejected chains lead to pending certificates.
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (ce: CertificateException) {
            // A null chain skips registration, but the exception is still rethrown.
            chain?.forEach {
                if (certificateManager.isKnownCertificate(it).not()) {
                    // register the unknown certificate as pending, blocking the calling thread meanwhile
                    runBlocking { certificateManager.addPendingCertificate(it) }
                }
            }
            // Rethrowing keeps the connection rejected even after unknown certificates were
            // recorded.
            throw ce
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // throw an error if clients are trying to use this end point
        throw UnsupportedOperationException(messages[1])
    }

    /**
     * Returns an empty array rather than the delegate's issuers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    companion object {
        // encoded text, split into length-prefixed chunks that are decoded one by one
        private val messages: Array<String> = run {
            val encoded = "\u0012\u0005\u0019\u0016hp\u000c'\u0019\u000d\u0002y\"A2\u0012\u0014\u0011%\u0005\u001b\u0005\u0000r\$A%\u0012\u001e\u0011u6\u0008%\u0016\u0018\u0000op\u00004\u0012L\u000bs\$A5\u0002\u001c\u0015s\"\u0015#\u0013\u00063\u0019\u0019\u0016y4"
            // Chunks fill the slots in order, and requireNoNulls throws if any of the three slots
            // is left empty.
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = '\u0012'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(60, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) {
                    break
                }
                // The character right after a chunk gives the next chunk's length.
                chunkLength = encoded[index].code
            }
            result.requireNoNulls()
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 characters and is combined with the key. For example,
                // index 8 gives 8 % 7 = 1, so mask 75, and the character is xored with 60 xor 75 =
                // 119.
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 75
                    2 -> 80
                    3 -> 89
                    4 -> 32
                    5 -> 108
                    else -> 93
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
