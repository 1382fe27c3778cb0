/*
 * Checks a downloaded file against a RemoteSignatureItem. verify compares the file length with the
 * expected download size, then hashes the file with each recognized checksum algorithm and
 * compares hex digests. Failures go through errorResult, with messages built from a fourteen-slot
 * string table. That table is decoded during top-level initialization from two length-prefixed
 * blocks that use different XOR keys. isSameBySignature is separate: it tells whether two feed
 * items share a checksum entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

internal object ApplicationPackageVerifier {
    internal fun verify(item: RemoteSignatureItem, file: File) {
        // The size is checked first, before the file is read in full for hashing.
        verifyFileSize(item, file)
        verifyChecksums(item, file)
    }

    /**
     * True if any checksum of a equals any checksum of b. If either list is empty, the result is
     * false.
     */
    fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
        for (aa in a.checksums) {
            for (bb in b.checksums) {
                if (aa == bb) {
                    return true
                }
            }
        }
        return false
    }
}

private val decodedStrings = initDecodedStrings()

// Decodes the string table from two length-prefixed encoded blocks
private fun initDecodedStrings(): Array<String> {
    val withXor = arrayOfNulls<String>(14)
    var out = 0
    var idx = -1
    var chars: CharArray

    var encoded = "9=E\u000d\u000fw\u001c9\u000b#tSU\u0010yEm1R\u000d\u0007J\u001cw\u0000U-\u0014\u000cZ<SN\u000boSttYK@"

    var length: Int = encoded.length
    // The first chunk is 8 characters long; each later chunk takes its length from the character
    // before it.
    var chunkLength = '\b'.code
    var xori = 66
    var secondBlock = false

    while (true) {
        idx++
        chars = encoded.substring(idx, idx + chunkLength).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 100).toChar()
        }

        val key = xori
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 91
                1 -> 22
                2 -> 116
                3 -> 111
                4 -> 34
                5 -> 94
                else -> 100
            })).toChar()
        }
        withXor[out++] = String(chars).intern()

        idx += chunkLength
        // When the first block runs out, decoding restarts on the second block with a first chunk
        // of 9 and key 49. It stops after the second block.
        if (idx < length) {
            chunkLength = encoded[idx].code
        } else if (!secondBlock) {
            encoded = "F\u000765z\u001f%\u000fC#\$He5}\u0000\"\u0004\u0007&6v\u000c>\u0019R(~z\u0001u\u001eO ~u\u000a0\u000e\u0007 0g\u001d,\u0015)O =x\u001c \u0007\u0007(7`\u00024\u001eD-~|\u0009u\u001b?I.0|\u0018;JD-;p\u0004&\u001fJe?\u007f\u0008:\u0018N16~O\u0008F\u0007#1f\u00011J\u00079o\u0004s!Zc\u000c\$H1~rO3\u0003K d3\u0008F\u0007#1f\u00011J\u0008F\u0007#1f\u00011J\u00189N?;3\u0002<\u0019J\$*p\u0007oJB=.v\u000c!\u000fCe"
            length = encoded.length
            chunkLength = '\t'.code
            idx = -1
            xori = 49
            secondBlock = true
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    return withXor as Array<String>
}

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
    // Non-regular files, such as directories or missing paths, are reported through errorResult.
    if (!file.isFile) {
        errorResult("${decodedStrings[10]}$file")
    }

    // A 1 MiB buffer streams the file, so large packages are never held in memory whole.
    val buffer = ByteArray(1024 * 1024)

    file.inputStream().use { inputStream ->
        while (true) {
            val read = inputStream.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break
            hashAlgorithm.update(buffer, 0, read)
        }
    }

    // digest() also resets the MessageDigest, so the same instance can hash another file
    // afterwards.
    return hashAlgorithm.digest().toHex()
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
    val actual = calcFileHash(file, hashAlgorithm)
    // The case-insensitive compare lets expected hex in either case match toHex output.
    if (!expectedChecksum.equals(actual, ignoreCase = true)) {
        errorResult("${decodedStrings[6]}$file${decodedStrings[1]}$expectedChecksum${decodedStrings[8]}$actual")
    }

    Logger.info("${decodedStrings[3]}$file${decodedStrings[0]}$expectedChecksum${decodedStrings[11]}$actual")
}

internal fun verifyChecksums(item: RemoteSignatureItem, file: File) {
    var found = false

    // Every entry with a recognized algorithm is checked. Entries with unknown algorithms only log
    // a warning.
    for (hash in item.checksums) {
        val algorithm = when (hash.alg) {
            decodedStrings[9] -> SHA256
            decodedStrings[2] -> SHA512
            else -> null
        }

        if (algorithm == null) {
            Logger.warn("${decodedStrings[7]}${hash.alg}${decodedStrings[4]}")
        } else {
            verifyChecksum(file, algorithm, hash.value)
            found = true
        }
    }

    // At least one recognized checksum is required, so an empty list or only unknown algorithms is
    // reported as an error.
    if (!found) {
        errorResult(decodedStrings[5])
    }
}

internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
    val expectedSize = item.downloadSize
    val fileSize = file.length()

    // The length must match the expected download size exactly.
    if (fileSize != expectedSize) {
        errorResult("${decodedStrings[13]}$expectedSize${decodedStrings[12]}$fileSize")
    }
}
