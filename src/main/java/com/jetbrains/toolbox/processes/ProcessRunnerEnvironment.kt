/*
 * Builds the environment for a child process by editing the ProcessBuilder's own environment map
 * in place. On Windows it syncs the map to the current user's environment, and on Linux it
 * rewrites variables whose keys carry a marker prefix. It then sets one fixed variable and applies
 * the caller's extra variables last. All names, values and log texts come from a 14-entry table
 * that decodeStrings builds when the object is initialized.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {

    /**
     * Must be declared first, because the property initializers below index into it.
     */
    private val strings: Array<String> = decodeStrings()

    private val prefix = strings[11]
    private val UNSET_ENV_VAR_MAGIC_VALUE = strings[12]

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        // Keys are copied first, so removing and adding entries inside the loop does not disturb
        // iteration.
        for (key in environment.keys.toList()) {
            if (!key.startsWith(strings[0])) continue
            val value = environment[key] ?: ""
            environment.remove(key)
            val trimmedKey = key.removePrefix(prefix)
            // A value equal to entry 13 deletes the stripped variable; any other value replaces
            // it.
            if (value == strings[13]) {
                Logger.info(strings[7] + trimmedKey)
                environment.remove(trimmedKey)
                continue
            }
            Logger.info(strings[8] + trimmedKey + strings[2] + value)
            environment[trimmedKey] = value
        }
    }

    /**
     * Returns the same map as builder.environment(), so every change here also applies to the
     * builder.
     */
    fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
        val env = builder.environment()

        if (OS.isWindows) {
            // If the user environment cannot be read, the error is only logged and the inherited
            // variables stay as they are.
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

        if (OS.isLinux) {
            unsetCustomizedEnvironmentVariables(env)
        }

        env[strings[3]] = strings[1]

        // Applied last, so caller-supplied values override everything set above.
        env += additionalEnvironment

        return env
    }

    // Two encoded blocks of entries; each entry after the first of a block is preceded by its length
    private fun decodeStrings(): Array<String> {
        // Chunks fill the slots in order, first from block one and then from block two.
        val table = arrayOfNulls<String>(14)
        var index = 0
        var data = "wt/4x,L`n62~\$I}p5?\u0001C\u0003\u0013\u000cY\u0010wt/4x,L`n*4v1Tvu\u0019cC\u001c\u0010V\u0011i]VY\u0014_\u0006 V_\u000f\u0009E\u000cn^T\u0017\u0014\u0011v_\u000f\u0009E\u000cn^T\u0017\u0014\u0017\u0011eRU\u0000\"pP\u0017\u000eX\u0017 AT\u0018\u0004\u0017\u0017hV\u0011\u000c\u0013R\u0011 V_\u000f\u0009E\u000cn^T\u0017\u0014\u000dC\u000ff_\u000a\u0005CCvRC\u0010\u0001U\u000fe\u0013\u0012aT\u000a\u0014X\u0011eW\u0011\u000f\u0001E\u000aaQ]\u001c@"
        var length = data.length
        // The first chunk length is fixed per block (18 here, 48 in the second); each later length
        // is stored in the char just before its chunk, which offset++ steps over.
        var chunkLength = 0x12
        var offset = -1
        var key = 65
        var secondBlock = false
        while (true) {
            offset++
            table[index++] = decodeString(key, toCharsForDecoding(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // When a block runs out, the loop switches to the second block with key 121, or stops
            // once the second block is done.
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            if (secondBlock) break
            data = "Ng71}4Vfl/,/-Yy` :c>K+f'x{3]+h1(/:Jn)/7x{Mem.6ju\u001dNg71}4Vfl/,/-Yy` :c>\u0018yl2,`)]o\u0012OL\u0017\u000c@\u0014tXV\u000e\u000aF\u001cqEH\u000d\u0007\u0017OL\u0017\u000c@\u0014tXV\u0014\u0016\\\u001elT_\u0000\u000aF\u001azGL\u0017OL\u0017\u000c@\u0014tXV\u0014\u0016\\\u001elT_\u0000\u000aF\u001azGL"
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
        // A one-char chunk gets an extra XOR with 0x41 before decoding.
        if (c.size < 2) c[0] = (c[0].code xor 0x41).toChar()
        return c
    }

    private fun decodeString(i: Int, c: CharArray): String {
        for (j in c.indices) {
            // The mask repeats every 7 chars and is combined with the block key; the first char of
            // block one is XORed with 65 xor 114 = 51.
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
