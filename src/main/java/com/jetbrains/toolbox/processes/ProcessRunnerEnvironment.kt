package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {

    private val strings: Array<String> = decodeStrings()

    private val prefix = strings[11]
    private val UNSET_ENV_VAR_MAGIC_VALUE = strings[12]

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        for (key in environment.keys.toList()) {
            if (!key.startsWith(strings[0])) continue
            val value = environment[key] ?: ""
            environment.remove(key)
            val trimmedKey = key.removePrefix(prefix)
            if (value == strings[13]) {
                Logger.info(strings[7] + trimmedKey)
                environment.remove(trimmedKey)
                continue
            }
            Logger.info(strings[8] + trimmedKey + strings[2] + value)
            environment[trimmedKey] = value
        }
    }

    fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
        val env = builder.environment()

        if (OS.isWindows()) {
            runCatching { Win32Integration.currentUserEnvironment }
                .onSuccess { winEnv ->

                    // remove variables missing in the current user environment (deleted)
                    val deletedKeys = env.keys - winEnv.keys
                    for (key in deletedKeys){
                        env.remove(key)
                    }

                    // patch env with the current user environment variables
                    for ((name, value) in winEnv){
                        env[name] = value
                    }
                    env += winEnv
                }
                .onFailure { e ->
                    Logger.error(e, strings[6] + e.message)
                }
        }

        if (OS.isLinux()) {
            unsetCustomizedEnvironmentVariables(env)
        }

        env[strings[3]] = strings[1]

        env += additionalEnvironment

        return env
    }

    // Two encoded blocks of entries; each entry after the first of a block is preceded by its length
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(14)
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 0x12
        var offset = -1
        var key = 65
        var secondBlock = false
        while (true) {
            offset++
            table[index++] = decodeString(key, toCharsForDecoding(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            if (secondBlock) break
            data = ""
            length = data.length
            chunkLength = '0'.code
            offset = -1
            key = 121
            secondBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toCharsForDecoding(s: String): CharArray {
        val c = s.toCharArray()
        if (c.size < 2) c[0] = (c[0].code xor 0x41).toChar()
        return c
    }

    private fun decodeString(i: Int, c: CharArray): String {
        for (j in c.indices) {
            val mask = when (j % 7) {
                0 -> 114
                1 -> 112
                2 -> 56
                3 -> 33
                4 -> 118
                5 -> 34
                else -> 65
            }
            c[j] = (c[j].code xor (i xor mask)).toChar()
        }

        return c.concatToString().intern()
    }
}
