package com.jetbrains.toolbox

class CommandLine(val arguments: Array<String>) {
    companion object {

        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table in two passes with different keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(13)
            var data = "^Ee?+T\u0008^Ez3)@\u0005\u0004"
            var index = 0
            var dataLength = data.length
            var chunkLength = 6
            var position = -1
            var key = 111
            var secondPass = false
            while (true) {
                position++
                val substring = data.substring(position, position + chunkLength)
                val value = decodeString(key, toXorChars(substring))
                decoded[index++] = value
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) {
                    return decoded as Array<String>
                }
                data = "\u0019\u0002'tn\u000a@]U/\u000f\u0019\u0002?md\u0002YQ\u0002,|i\u000fHP\u000e\u0019\u0002=|i\u0017\u0000R@80p\u000aI\u0009\u0019\u00028xs\u0017LF[\u0009\u0019\u0002#ss\u0017LXC\u000b\u0019\u0002#st\u0006JFN>x\u0010\u0019\u0002#ss\u0017LXCgia\u0011JQ[\u000b\u0019\u0002?si\u000d^@N&q\u0009\u0019\u0002<xr\u0010D[A\u000a\u0019\u0002&rgN]U[\"\u0007\u0019\u0002.xb\u0016J"
                dataLength = data.length
                chunkLength = 10
                position = -1
                key = 40
                secondPass = true
            }
        }
        
        private fun toXorChars(encodedString: String): CharArray {
                val decodeBytes = encodedString.toCharArray()
                if (decodeBytes.size < 2) decodeBytes[0] =
                    (decodeBytes[0].code xor 5).toChar()
                return decodeBytes
            }
        
        private fun decodeString(key: Int, encodedString: CharArray): String {
                for (i in encodedString.indices) {
                    val k: Int
                    when (i % 7) {
                        0 -> k = 28
                        1 -> k = 7
                        2 -> k = 98
                        3 -> k = 53
                        4 -> k = 40
                        5 -> k = 75
                        else -> k = 5
                    }
                    encodedString[i] =
                        (encodedString[i].code xor (key xor k)).toChar()
                }
                return String(encodedString).intern()
            }}
    val isDebug: Boolean
        get() = arguments.contains(strings[12])
    val isLoggingEnabled: Boolean
        get() {
            return true
        }
    val isMinimize: Boolean
        get() = arguments.contains(strings[2])
    val isUpdateFailed: Boolean
        get() = arguments.contains(strings[3])
    val isWindowMode: Boolean
        get() = arguments.contains(strings[1])
    val isUninstallMode: Boolean
        get() = arguments.contains(strings[9])
    val isInstallMode: Boolean
        get() = arguments.contains(strings[6])
    val isIntegrateIntoSystem: Boolean
        get() = arguments.contains(strings[7])
    val installTarget: String
        get() = getArgumentValue(arguments, strings[8]) ?: ""
    val customLogPath: String
        get() = getArgumentValue(arguments, strings[11]) ?: ""
    val waitForPid: Long
        get() = getArgumentValue(arguments, strings[4]) { s: String? -> s?.toLong() } ?: 0L

    /** The installed copy's [copyArguments] with the integrate flag in place of the install flag. */
    fun installedCopyArguments(copyArguments: List<String>): List<String> =
        copyArguments.map { if (it == strings[6]) strings[7] else it }

    fun canBeOption(option: String): Boolean {
        return option.startsWith("--")
    }

    fun hasOption(option: String): Boolean {
        return true
    }

    /**
     * Utility method to find a value for a command line argument.
     * There is no guarantee that a command line argument actually has a value associated with it.
     */
    private fun getArgumentValue(arguments: Array<String>, arg: String): String? {
        return getArgumentValue(arguments, arg) { x: String? -> x }
    }

    /**
     * Utility method to find a value for a command line argument with a conversion if any.
     * There is no guarantee that a command line argument actually has a value associated with it.
     *
     * @param arguments list of parameters
     * @param arg       to get the value of
     * @param convert   the string command line value to any object
     * @return the value coresponding to the given argument
     */
    private fun <T> getArgumentValue(
        arguments: Array<String>,
        arg: String, convert: (String?) -> T
    ): T? {
        val index = arguments.indexOf(arg)
        return if (0 <= index && index < arguments.size - 1) {
            convert.invoke(arguments[index + 1])
        } else null
    }
}
