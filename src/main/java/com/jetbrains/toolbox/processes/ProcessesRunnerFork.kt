/*
 * Launches an external program without waiting for it to finish. On the administrator path it
 * hands the program to Win32Integration and returns. Otherwise it starts the program with
 * ProcessBuilder and sends stdout and stderr to two files that share one name prefix in the logs
 * directory. It then polls for about five seconds until the program shows a visible window
 * (Windows only) or disappears. All log and error texts come from a table filled once at object
 * initialisation by unpackStrings, which uses unpackBlock, flipSingleChar and decode.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.logsDirectory
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessesRunnerFork
{
    // Built when the object initialises, so every index used below, 0 through 25, is already
    // filled before forkProcessNoWait runs.
    private val strings: Array<String> = unpackStrings()

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: Processes.RunAsMode
    ) {
        Logger.info(strings[4] + path + strings[19] + arguments.joinToString(" "))

        if (runAs == Processes.RunAsMode.RunAsAdministrator)
        {
            if (OS.isWindows == false) {
                errorResult(strings[11])
            }

            Logger.debug(strings[7] + path + ' ' + arguments + strings[14] + workingDir)
            // A null working directory falls back to the program's own folder. This path gets no
            // output redirection and no polling.
            Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)

            return
        }

        val builder = ProcessBuilder()
        // The environment is prepared on the builder before the command and directory are set.
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
        builder.command(path.path, *arguments.toTypedArray())
        // Passing null keeps the current process's working directory, as ProcessBuilder defines.
        builder.directory(workingDir)

        // Log files are named after the program's parent folder. A path with no parent uses a
        // fixed name from the table instead.
        val prefix = path.parentFile?.name ?: strings[23]

        // This prefix is shared between both stdout and stderr
        val dtf = DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
        // Gives a four-digit year, then two-digit month and day, a dash, and two-digit hour,
        // minute and second, all in local time.
        val nowFormatted = dtf.format(LocalDateTime.now())

        val logsDir = logsDirectory
        // The folder must exist before start, because the redirect targets are opened then.
        logsDir.mkdirs()

        // Both streams share one prefix and one timestamp, so their files pair up. The suffixes
        // from the table tell stdout from stderr.
        val logPrefix = logsDir / "$prefix-$nowFormatted-"
        builder.redirectOutput(File("${logPrefix.path}${strings[0]}"))
        builder.redirectError(File("${logPrefix.path}${strings[1]}"))
        // Piped so the parent holds the child's stdin and can close it right after start, which
        // gives the child end-of-input.
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val process = try {
            builder.start()
        }
        catch (e: Throwable) {
            Logger.error(e, strings[24] + path + strings[10] + arguments + strings[21] + e.message)
            errorResult(strings[2])
        }

        // Close the child's stdin
        process.outputStream.close()
        // The pid drives the polling loop below.
        val pid = process.pid()

        Logger.info(strings[3] + path + strings[18] + arguments + strings[8] + pid)
        // Starting at 5000 and subtracting 100 after each sleep, the checks run at 5000, 4900 … 0.
        // That is 51 checks, after which the counter reads -100.
        var remainingTimeoutMs = 5000L
        val sleepDurationMs = 100L
        while(remainingTimeoutMs >= 0)
        {
            if (OS.isWindows)
            {
                if (Win32Integration.processHasAtLeastOneVisibleWindow(pid))
                {
                    Logger.debug(strings[15] + pid)
                    return
                }
            }

            // A process that is gone before any window appears ends the wait with a warning
            // showing the time left.
            if (pidExists(pid) == false) {
                Logger.warn(strings[9] + remainingTimeoutMs + strings[12] + pid)
                return
            }

            Thread.sleep(sleepDurationMs)
            remainingTimeoutMs -= sleepDurationMs
        }

        // Reaching here on Windows means no visible window appeared in time. The logged remaining
        // time is -100.
        if (OS.isWindows) {
            Logger.warn(strings[20] + remainingTimeoutMs + strings[25] + pid)
        }
    }

    private fun pidExists(pid: Long): Boolean {
        return try {
            // A normal return is read as the process being gone, and any throw as it still
            // running.
            Processes.waitForPid(Pid(pid), 1, false)
            false
        }
        catch(t: Throwable) {
            true
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
        // Both blocks together must fill all 26 slots for the cast below to hold.
        val table = arrayOfNulls<String>(26)
        val count = unpackBlock(table, 0, "c\u0017TO\u0009\u0001\u001f|\u000cW\u000ac\u0017TE\u000e\u0007\u001f|\u000cW\u001bV\u0002YL\u0019\u0011\u0011d\u000c\u0010S\u0008\u0014CdCDH\u0019UAb\u000cSE\u000f\u0006\u0008C\u0017QR\u0008\u0010U0\u0009C\u0017QR\u0008\u001c_wC\u000e@\u0011_C\u0019\u0006B0\u0011EN\u0012\u0010C\u0014@\u0011_C\u0019\u0006B0\u0011EN\u0012\u0010C0\u0011UA\u0018\u000c\u001bC\u0017QR\u0008\u001c_wCQS\\\u0014U}\u000a^I\u000f\u0001Cq\u0017_RFU\u0006<C@I\u0018U\u001e@\u0011_C\u0019\u0006B0\u0006^D\u0019\u0011\u0011u\u0002BL\u0005Y\u0011}\u0010\u0010L\u0019\u0013E*C\u00100\u0014YT\u0014UPb\u0004EM\u0019\u001bEcC5B\u0016^N\u0015\u001bV0\u0002C\u0000\u001d\u0011\\y\u000dYS\u0008\u0007Pd\u000cB\u0000\u0015\u0006\u0011c\u0016@P\u0013\u0007Eu\u0007\u0010O\u0012Ufy\u000dTO\u000b\u0006\u0011\u007f\u000d\\Y\u0006<C@I\u0018U&@\u0011_C\u0019\u0006B0\u000cET\u000c\u0000E0\u0004_E\u000fUE\u007fCDH\u0019U]\u007f\u0004C\u0000\u001a\u001a]t\u0006B\u00040\u000a^\u0000\u001c@\u0011_C\u0019\u0006B0\u0010XO\u000b\u0006\u0011qCGI\u0012\u0011^gO\u0010P\u0015\u0011\u0011\u0018@\u0011_C\u0019\u0006B0\u0010DA\u000e\u0001TtCTE\u0008\u0014Rx\u0006T\u0016@\u0011_C\u0019\u0006B0\u0010DI\u0010\u0019\u0011c\u0017QR\u0008\u001c_w\u00100\u0014YT\u0014UPb\u0004EM\u0019\u001bEcC\u00110\u0014YT\u0014UPb\u0004EM\u0019\u001bEcY\u0010 ^\u000c\u0010V\u0015\u0006Xr\u000fU\u0000\u000b\u001c_t\u000cG\u0000\u0005\u0010E<C]S\\\u0019Tv\u0017\u000a\u0000\u0002*C\u0012@\u0011_C\u0019\u0006B0\u0000XE\u001f\u001e\u0011t\u000c^E\u0007`\u0011_C\u0019\u0006B", 10, 41)
        unpackBlock(table, count, "\u0018L\u0017\u0002W__*B^\u001dFZ\u000d*\u000d\u000e\u001c]X\u001a-^^\u0006r\u000d\u000e\u0007V\u001b", 24, 103)
        return table as Array<String>
    }

    // A packed block holds chunks; each chunk after the first is preceded by a char giving its length
    private fun unpackBlock(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        // Returns the next free slot so the second block continues where the first ended.
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            // Each chunk is decoded with this block's key and stored in order.
            table[count++] = decode(key, flipSingleChar(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                return count
            }
            // The char after a chunk gives the length of the next one.
            length = packed[index].code
            index++
        }
    }

    private fun flipSingleChar(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only one-char chunks get this extra XOR with 0x18.
            chars[0] = (chars[0].code xor 0x18).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Masks repeat every seven chars. For example, index 8 uses mask 74, and with key 41
            // the char is XORed with 41 xor 74 = 99.
            val mask = when (i % 7) {
                0 -> 57
                1 -> 74
                2 -> 25
                3 -> 9
                4 -> 85
                5 -> 92
                else -> 24
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interned, so equal entries share one String instance.
        return String(chars).intern()
    }
}
