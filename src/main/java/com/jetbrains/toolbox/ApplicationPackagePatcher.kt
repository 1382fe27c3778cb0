package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File

class ApplicationPackagePatcher {
    companion object {
        /** A build can be the base of a patch when it was installed here and its folder is on disk. */
        fun isValidBaseItem(item: LocalFeedItem): Boolean =
            !item.isDetected && item.isValid() && File(item.installDir).isDirectory

        fun isValidPatchItem(item: RemotePatchItem): Boolean = item.isValid()
    }
}
