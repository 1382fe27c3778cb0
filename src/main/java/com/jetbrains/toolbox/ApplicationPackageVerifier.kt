package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

internal object ApplicationPackageVerifier {
    internal fun verify(item: RemoteSignatureItem, file: File) {
        verifyFileSize(item, file)
        verifyChecksums(item, file)
    }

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
