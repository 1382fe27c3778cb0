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
    private val strings: Array<String> = unpackStrings()

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: Processes.RunAsMode
    ) {
        Logger.info(strings[4] + path + strings[19] + arguments.joinToString(""))

        if (runAs == Processes.RunAsMode.RunAsAdministrator)
        {
            if (OS.isWindows() == false) {
                errorResult(strings[11])
            }

            Logger.debug(strings[7] + path + ' ' + arguments + strings[14] + workingDir)
            val runAsFixed = workingDir ?: path.parentFile
            Win32Integration.runProcessElevated(path, arguments, runAsFixed)

            return
        }

        val builder = ProcessBuilder()
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
        builder.command(path.path, *arguments.toTypedArray())
        builder.directory(workingDir)

        val prefix = path.parentFile.name ?: strings[23]

        // This prefix is shared between both stdout and stderr
        val dtf = java.time.format.DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
        val nowFormatted = dtf.format(LocalDateTime.now())

        val logsDir = logsDirectory
        logsDir.mkdirs()

        val logPrefix = logsDir / "$prefix-$nowFormatted-"
        builder.redirectOutput(File("${logPrefix.path}${strings[0]}"))
        builder.redirectError(File("${logPrefix.path}${strings[1]}"))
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
        val pid = process.pid()

        Logger.info(strings[3] + path + strings[18] + arguments + strings[8] + pid)
        var remainingTimeoutMs = 5000L
        val sleepDurationMs = 100L
        while(remainingTimeoutMs >= 0)
        {
            if (OS.isWindows())
            {
                if (Win32Integration.processHasAtLeastOneVisibleWindow(pid))
                {
                    Logger.debug(strings[15] + pid)
                    return
                }
            }

            if (pidExists(pid) == false) {
                Logger.warn(strings[9] + remainingTimeoutMs + strings[12] + pid)
                return
            }

            Thread.sleep(sleepDurationMs)
            remainingTimeoutMs -= sleepDurationMs
        }

        if (OS.isWindows()) {
            Logger.warn(strings[20] + remainingTimeoutMs + strings[25] + pid)
        }
    }

    private fun pidExists(pid: Long): Boolean {
        return try {
            Processes.waitForPid(Pid(pid), 1, false)
            false
        }
        catch(t: Throwable) {
            true
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
        val table = arrayOfNulls<String>(26)
        val count = unpackBlock(table, 0, "", 10, 41)
        unpackBlock(table, count, "", 24, 103)
        return table as Array<String>
    }

    // A packed block holds chunks; each chunk after the first is preceded by a char giving its length
    private fun unpackBlock(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decode(key, flipSingleChar(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                return count
            }
            length = packed[index].code
            index++
        }
    }

    private fun flipSingleChar(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x18).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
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
        return String(chars).intern()
    }
}
