/*
 * Starts the application. It decodes a table of strings once, when the object is initialised, and
 * uses them to configure tinylog. It then logs startup details and the process environment and
 * builds the service controller that is handed back to the caller. startToolbox reads the shared
 * applicationManagers field, which callers set beforehand through setManagers, and that value
 * changes how the environment is logged. Any failure during startup ends in a null return instead
 * of an exception, so callers must treat null as a failed start.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {
    // Decodes the packed string table; after the first chunk, each chunk length is read from the table itself
    private val decodedStrings: Array<String> = run {
        var file = "]e4j\u00106-\u0004{8h\u0010(\u000e`v+\u007fU2yXd4q\u001b~<\u0006_y(m\u0010 \u001fiv3p\u001a0<Hv>uU1l\u000ac5{U4nOa4q\u00007<Fx:\u000d]e4j\u00106.\u0004{8h\u0010(\u000c@v+\u007f[2yXd4q\u001b\u000coo8}\u00000}H{8\$U\u000e]e4j\u00106.\u0004q2l\u0018%h\u0008yc<l\u0001-rM\u000c]e4j\u00106-\u0004d4d\u0010\u000eF~3{[7yZv/\u007f\u0001+n\u000e]e4j\u00106-\u0004v-n\u0010*x\u0009\u0017+5w\u0011 yD)\u0007Ix3m\u001a(y0^x6{\u001b8oOt/{\u00018lKd.i\u001a6xVg<m\u00063xVt/{\u0011!r^~<r\u0009%i^\u007f!u\u0010=\u0007]e4j\u00106.\u0006_y(m\u0010 \u0004^e({\u000cNr+j\u001a+pY91q\u0012\u0004Cy;q\u0003\u001fz?\u0005Nr?k\u0012"
        val parts = Array(40) { "" }
        var fileIndex = 0
        var length = file.length
        // Length of the first chunk: '\r' is code 13, so the first key is the 13 characters at the
        // start of the table.
        var charType = '\r'
        var skipInteger = -1


        outer@ while (true) {
            var seed = 64
            // Moves past the length character just read; starting from -1 makes the very first key
            // begin at index 0.
            skipInteger++
            var key = file.substring(skipInteger, skipInteger + charType.code)
            var charIndex = -1


            while (true) {
                val characters = uniqueEncoding(
                    seed, stringToChars(
                        key
                    )
                )

                // charIndex is -1 only while the first table is walked, so every chunk there is
                // decoded with seed 64; once the second table starts it becomes 0, and seed 111 is
                // used until the end.
                when (charIndex) {
                    0 -> {
                        parts[fileIndex++] = characters
                        skipInteger += charType.code
                        if (skipInteger < length) {
                            charType = file[skipInteger]
                        } else {
                            break@outer
                        }
                    }

                    else -> {
                        parts[fileIndex++] = characters
                        skipInteger += charType.code
                        if (skipInteger < length) {
                            charType = file[skipInteger]
                            // Restarting the outer loop resets the seed to 64 for the next chunk
                            // of the first table.
                            continue@outer
                        } else {
                            // Continue with the second part of the table
                            file = "A]\u0004T6\u0004C`JRE5\u0004_v\u0018\u0010P9\u0000Vk\\RX)K@qY\u0000E3\u0005T+0fW\u001f\u001f0\u000eGgJ\u0013X4\u0018\u001dqW\u001d]8\u0004K+]\u001cE(\u0012\u001dCQ\u001eT\u000d\u0002Gmz\u0013R1\u001eCRJ\u001bE?\u0019\u0005a]\u0010D=\u000crJ\u001bE?\u0019\u0002+^\u001b]?\u000c@V\u0004X(\u0004]h]\u001cE`\u000ca]\u0004E5\u0004_v\u0016\u001e^=\u000erJ\u001bE?\u0019\u0002+^\u001dC7\u000aG\u0007rJ\u001bE?\u0019\u0002\u000a)\u0018\u0004T4\u000f\\w\u0002R\u000boY\u0004Pt\u001dVk\\\u001dC\u0006pV\u0007B?\u000f\u0006pV\u0007B?\u000f\u0001d\u001cFY\u001c_5\u001f\u0013fJ\u0017P.\u000e\u0013qP\u0017\u0011)\u000eAsQ\u0011T)Q\u0013\u0004`V\u0004\u0011\u0010V]\u0000G3\u0008Vv\u0018\u0011C?\u000aG`\\\u0012@V\u0016\u00115\u000d\u0013`V\u0004X(\u0004]h]\u001cEU~\\\u0013E?Q\u0013|A\u000bHw&~(\\\u0016\u0011\u0012#\u0009hUHB)E`Vk\u000f\u0011!\u0007Vs]\u001eM7\u0002](K\u001bK?V\u0006x\u0018)J.\u0003A`Y\u0016L\u0007KHfT\u0013B)F]dU\u0017L`KHh]\u0001B;\u000cVx"
                            length = file.length

                            // '$' is code 36, the length of the second table's first chunk;
                            // resetting skipInteger to -1 makes that chunk start at index 0.
                            charType = '$'
                            skipInteger = -1
                        }
                    }
                }

                seed = 111
                skipInteger++
                key = file.substring(skipInteger, skipInteger + charType.code)
                charIndex = 0
            }
        }
        return@run parts
    }

    /**
     * Shared state read by startToolbox; null means no managers were supplied.
     */
    @JvmStatic
    var applicationManagers: Array<ApplicationManagerImpl?>? = null

    @JvmStatic
    fun getManagers() = applicationManagers

    /**
     * These explicit accessors give Java callers static methods for the field.
     */
    @JvmStatic
    fun setManagers(managers: Array<ApplicationManagerImpl?>?) {
        applicationManagers = managers
    }


    @JvmStatic
    fun startToolbox(args: Array<String>): AppNativeApi? {
        // Reads the field once, so the whole start-up sees one value even if setManagers runs in
        // the meantime.
        val managers = applicationManagers

        try {
            val cmd = CommandLine(args)
            val fileLoc: String = System.getProperty(decodedStrings[10]) + (decodedStrings[39])
            val size: String = decodedStrings[20]
            // All tinylog settings are applied before the first log call, because tinylog freezes
            // its configuration once logging starts and later set calls then throw.
            Configuration.set(decodedStrings[29], decodedStrings[23])
            Configuration.set(decodedStrings[0], if (cmd.isDebug) decodedStrings[24] else decodedStrings[19])
            Configuration.set(decodedStrings[9], size)
            Configuration.set(decodedStrings[28], fileLoc)
            Configuration.set(
                decodedStrings[25],
                (logsDirectory / decodedStrings[18]).absolutePath
            )
            Configuration.set(decodedStrings[11], (decodedStrings[17]))
            try {
                val file = logsDirectory / decodedStrings[27]
                // When the backup check returns true, the current file is removed; any failure
                // here is logged as a warning and startup carries on.
                if (FileWithBackupWriter.backupIfNeeded(size, file.absolutePath)) {
                    file.delete()
                }
            } catch (e: Throwable) {
                Logger.warn(e, decodedStrings[3])
            }
            // Debug mode adds three more settings on top of the level chosen above.
            if (cmd.isDebug) {
                Configuration.set(decodedStrings[15], decodedStrings[13])
                Configuration.set(decodedStrings[7], fileLoc)
                Configuration.set(decodedStrings[4], decodedStrings[21])
            }
            Logger.info(decodedStrings[22])
            Logger.info(decodedStrings[8])
            Logger.info(
                decodedStrings[1] +
                        System.getProperty(
                            decodedStrings[5]
                        ) +
                        decodedStrings[30] +
                        try {
                            // If reading this property throws, the line is logged with an empty
                            // string in its place.
                            System.getProperty(
                                decodedStrings[31]
                            )
                        } catch (ignored: Throwable) {
                            ""
                        }
            )
            Logger.info(
                decodedStrings[6] +
                        OS.applicationExecutable.absolutePath
            )
            Logger.info(decodedStrings[26])
            val pattern = Regex(
                decodedStrings[14],
                RegexOption.IGNORE_CASE
            )

            try {
                // Sorting by key makes the environment come out in a stable order in the log.
                val sortedEnv: MutableMap<String, String> = System.getenv().toSortedMap()
                for ((key, value) in sortedEnv) {
                    // With no managers set, a key matching the pattern gets its own line and its
                    // value line is skipped through continue; other keys are logged with their
                    // value.
                    if (pattern.containsMatchIn(key)) {
                        Logger.info(
                            decodedStrings[36] +
                                key + decodedStrings[12]
                        )
                        if (managers == null) continue
                    }
                    Logger.info(key + decodedStrings[34] + value)
                    if (managers != null) break
                }
            } catch (t: Throwable) {
                Logger.error(t)
            }
            Logger.info(decodedStrings[38])
            // Log cleanup runs in the background and is not awaited; runCatching drops any
            // failure, so cleanup never holds up or stops startup.
            GlobalScope.launch {
                runCatching {
                    cleanupLogsFolder(logsDirectory.toPath())
                }
            }
            val controller: AppNativeApi?
            try {
                // A failure to build the services is logged with its message and ends startup with
                // null.
                controller = cmd.createToolboxServices()
            } catch (e: Throwable) {
                Logger.error(e, decodedStrings[35] + e.message)
                return null
            }

            Logger.info(decodedStrings[37])

            return controller
        } catch (t: Throwable) {
            // Any other failure, including one from the tinylog setup, is only printed to standard
            // error before the method returns null.
            t.printStackTrace()
        }

        return null
    }

    private fun stringToChars(value: String): CharArray {
        val _str = value.toCharArray()
        // A single-character chunk gets an extra xor with '\\' (92) before the common step; longer
        // chunks pass through unchanged.
        if (value.length < 2) {
            _str[0] = (_str[0].code xor '\\'.code).toChar()
        }
        return _str
    }

    private fun uniqueEncoding(y: Int, ekstraksi: CharArray): String {
        for (x in ekstraksi.indices) {
            val char = ekstraksi[x]
            // The masks repeat every seven characters. Each character is xored with seed xor mask,
            // so the first character uses 64 xor 106 = 42 with seed 64, and 111 xor 106 = 5 with
            // seed 111.
            val mask = when (x % 7) {
                0 -> 106
                1 -> 87
                2 -> 29
                3 -> 94
                4 -> 53
                5 -> 4
                else -> 92
            }

            val i = y xor mask
            // The array is changed in place and then copied into an interned String.
            ekstraksi[x] = (char.code xor i).toChar()
        }
        return String(ekstraksi).intern()
    }
}
