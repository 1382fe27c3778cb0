/*
 * Stores, reads and removes generic passwords in the macOS keychain through a JNA-loaded native
 * library, falling back to a stub whose calls fail when loading throws. getPassword and
 * setPassword both look up the item by service and account, then read, add, modify or delete it.
 * Statuses pass through checkForError, which logs the platform's message for any code other than
 * success or not-found. Log messages and the library name come from a string table the companion
 * object builds once at class load, which happens before the library property is initialised.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeInfo
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

class MacosKeychainBackend : KeychainBackend {
    /**
     * Catching Throwable also covers linkage errors, so construction never fails; the backend then
     * runs on FallbackLibrary.
     */
    private val library = try {
        Native.load(strings[5], MacOsKeychainLibrary::class.java)
    } catch (t: Throwable) {
        Logger.error(t, strings[0])
        FallbackLibrary()
    }

    /**
     * Availability depends only on the OS, not on whether the native library actually loaded.
     */
    override fun isAvailable() : Boolean {
        return OS.isMac
    }

    /**
     * Returns the stored bytes decoded as UTF-8, or null when the item is missing, the user
     * cancels, authorization fails or the lookup otherwise yields no data.
     */
    override fun getPassword(service: String, account: String): String? {
        val accountData = account.toByteArray()
        val passwordLength = IntArray(1)
        val password = PointerByReference()
        val item = PointerByReference()

        // -128 and -25293 are still logged by checkForError before being ignored here; -25300 is
        // not logged and reaches the else branch, where password.value is null, so null is
        // returned.
        when (checkForError(strings[18], library.SecKeychainFindGenericPassword(
            null, service.length, service.toByteArray(), accountData.count(), accountData,
            passwordLength, password, item)
        )) {
            -128, -25293 -> { /* -128: user canceled, -25293: authorization failed */ }
            else -> {
                val passwordPointer = password.value ?: return null
                // passwordLength holds the byte count written by the native call; the bytes are
                // copied into the JVM before the native buffer is freed below.
                val passwordString = passwordPointer.getByteArray(0, passwordLength[0]).decodeToString()
                library.SecKeychainItemFreeContent(null, passwordPointer)
                return passwordString
            }
        }

        return null
    }

    /**
     * Returns status unchanged so callers can branch on it. For a logged code the text is message
     * plus strings[4], then either the raw code or the platform text followed by strings[8], the
     * code and ')'.
     */
    private fun checkForError(message: String, status: Int): Int {
        when {
            status == 0 || status == -25300 -> return status
            else -> {
                val statusMessage = library.SecCopyErrorMessageString(status, null)
                val builder = StringBuilder(message).append(strings[4])

                if (statusMessage == null) {
                    builder.append(status)
                } else {
                    // The CFString is copied one UTF-16 unit at a time; under FallbackLibrary
                    // SecCopyErrorMessageString returns null, so the raw-code branch is taken.
                    CharArray(library.CFStringGetLength(statusMessage).toInt()).let { charArray ->
                        (charArray.indices).forEach {
                            charArray[it] = library.CFStringGetCharacterAtIndex(statusMessage, it.toLong())
                        }
                        // The message came from a Copy function, so it is released once every
                        // character has been read.
                        library.CFRelease(statusMessage)

                        builder.append(charArray).append(strings[8]).append(status).append(')')
                    }
                }
                Logger.error(builder.toString())
            }
        }

        return status
    }

    /**
     * An empty password removes the item; otherwise an existing item is updated and a missing one
     * is added.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val accountData = account.toByteArray()
        val serviceData = service.toByteArray()
        val passwordData = password.toByteArray()
        val keychainItem = PointerByReference()

        // Example: setPassword(s, a, "") with nothing stored gets -25300 and returns without
        // logging; -67701 is treated the same way.
        if (password.isEmpty()) {
            val status = library.SecKeychainFindGenericPassword(
                null, serviceData.count(), serviceData, accountData.count(), accountData, null, null, keychainItem
            )
            when (status) {
                -25300, -67701 -> { /* nothing to remove */ return }
                else -> { checkForError(strings[14], status) }
            }

            // The reference from the lookup is released after deletion, whether or not the
            // deletion succeeded.
            keychainItem.value?.let { itemPointer ->
                checkForError(strings[11], library.SecKeychainItemDelete(itemPointer))
                library.CFRelease(itemPointer)
            }
            return
        }

        // A -25300 status here leaves keychainItem.value null, which selects the add path below.
        checkForError(strings[12], library.SecKeychainFindGenericPassword(
            null, serviceData.count(), serviceData, accountData.count(), accountData, null, null, keychainItem)
        )

        // The add call passes no item reference, so nothing needs releasing on that path.
        val existed = if (keychainItem.value == null) {
            checkForError(strings[13],
                library.SecKeychainAddGenericPassword(null, serviceData.count(), serviceData, accountData.count(), accountData, passwordData.count(), passwordData)
            )
            false
        } else true

        // An existing item gets both its account attribute and its password data rewritten in one
        // call.
        if (existed) {
            val attributes = SecKeychainAttribute()
            attributes.tag = 0x61636374 // 'acct': account attribute
            attributes.length = accountData.count()
            // For an empty account no buffer is allocated; data stays unset while length is 0.
            if (accountData.isNotEmpty()) {
                Memory(accountData.count().toLong()).let { memory ->
                    memory.write(0, accountData, 0, accountData.count())
                    attributes.data = memory
                }
            }

            SecKeychainAttributeList().let { attrList ->
                attrList.count = 1
                // write() copies the Kotlin field values into the struct's native memory, which
                // must happen before its pointer is handed to the list.
                attributes.write()
                attrList.attr = attributes.pointer
                checkForError(strings[3], library.SecKeychainItemModifyContent(keychainItem.value, attrList, passwordData.count(), passwordData))
            }
            // Releases the reference obtained by the earlier lookup.
            library.CFRelease(keychainItem.value)
        }

        // Zeroes only the local byte copy of the password; the String argument cannot be cleared.
        passwordData.fill(0)
    }

    /**
     * Lets the backend run without the native library: status calls return -4 and the
     * CoreFoundation helpers return null or zero or do nothing, so callers get logged errors
     * instead of exceptions.
     */
    private class FallbackLibrary : MacOsKeychainLibrary {
        override fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: Int, passwordData: ByteArray?, itemRef: Pointer?): Int {
            return -4
        }

        override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int {
            return -4
        }

        override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: IntArray?, passwordData: PointerByReference?, itemRef: PointerByReference?): Int {
            return -4
        }

        fun SecKeychainItemCopyAttributesAndData(itemRef: Pointer, info: SecKeychainAttributeInfo, itemClass: IntByReference?, attrList: PointerByReference, length: IntByReference?, outData: PointerByReference?): Int {
            return -4
        }

        fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int {
            return -4
        }

        override fun SecKeychainItemDelete(itemRef: Pointer): Int {
            return -4
        }

        override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
            return null
        }


        override fun CFStringGetLength(theString: Pointer): Long {
            return 0L
        }

        override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
            return 0.toChar()
        }

        override fun CFRelease(cf: Pointer) {
        }

        override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
        }

    }

    companion object {
        // Encoded string table, decoded once on class load
        private val strings: Array<String> = decodeTable()

        /**
         * Builds 19 strings from two encoded blocks. In each block the first chunk has a fixed
         * length (33, then 44) and starts at index 0; every later chunk is preceded by one
         * character whose code gives its length, which offset++ then skips. Chunks are decoded
         * with the block's key (48, then 68) and stored in order; the loop ends when the second
         * block is used up.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(19)
            var index = 0
            var data = "}zp\u0003r%\u0011Rt\u007f\u0009=%Y[;u\u0008d2Y_rpMq8SLzl\u00143\u0008U~g\u000eu0XP\u0004Wo{\u0000\u001f}zp\u0003r%\u0011Stz\u0004{(\u0011Js{Mv4H]s\u007f\u0004sqXJ~s\u0002\u0004;\u0008m~}\u0018o8EG\u0007M~l\u001bt2T\u0007_x}\u0002h?E\u0002\u001e3\u0008Nzm\u001ej>CZ\u0006Mo\u007f\u0019h\"\u001f}zp\u0003r%\u0011Z~r\u0008i4\u0011Js{Mv4H]s\u007f\u0004sqXJ~s }zp\u0003r%\u0011Rtq\u0006=\$A\u001eov\u0008=:TGxv\u000ct?\u0011Wo{\u0000\u001c}zp\u0003r%\u0011_\u007fzMi9T\u001ep{\u0014~9PWu>\u0004i4\\'}zp\u0003r%\u0011Xrp\u0009=%Y[;u\u0008d2Y_rpMt%TS;j\u0002=5TR~j\u0008"
            var length = data.length
            var chunkLength = '!'.code
            var offset = -1
            var key = 48
            var secondPart = false
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                table[index++] = decode(key, prepare(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = "\u001e\u0007\u000f9\u0002@<)\u0007\u000bp\u0007\u0005\$\$\u001c\u001d|\u001b@!j\u0018\u0003m\u0001\u0005\$\$O\u001fw\u0002K*=\u0001Jj\u001dD1?\u001c\u0005/\u001d\u0018v\u001b\u0007?\u0001\u0001w\u0006R+*\u0009\u000e\u0004w\u0006Qe8\u000a\u000b}IQ-/O\u001ax\u001aV2%\u001d\u000e9\u000fW*'O\u001eq\u000c\u0005./\u0016\u0009q\u0008L+"
                length = data.length
                chunkLength = ','.code
                offset = -1
                key = 68
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A single-character chunk has its only character XORed with 1 before decoding; longer
         * chunks pass through unchanged.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by position mod 7, so the masks
         * repeat every seven characters; with key 48, position 0 uses 48 xor 14 = 62. intern()
         * makes equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 14
                    1 -> 43
                    2 -> 46
                    3 -> 93
                    4 -> 45
                    5 -> 97
                    else -> 1
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
