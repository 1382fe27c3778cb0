/*
 * Runs external programs and inspects running processes. executeProcessAndWait starts the child
 * with the user's environment from ProcessRunnerEnvironment and drains its merged output through
 * ProcessOutputDecoder in the system charset. Only after that does it wait for the exit code. The
 * other calls hand off to ProcessesRunnerFork or query the JDK's ProcessHandle and the /proc tree,
 * and failures surface through errorResult, which throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.BYTES_BUFFER_SIZE
import com.jetbrains.toolbox.processes.CHAR_BUFFER_SIZE
import com.jetbrains.toolbox.processes.ProcessOutputDecoder
import com.jetbrains.toolbox.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.processes.ReadResult
import com.jetbrains.toolbox.processes.readToEnd
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Starting, waiting for and finding processes. */
object Processes {
    enum class RunAsMode { RunAsUser, RunAsAdministrator }

    /** Starts the program detached, its output in the logs folder. */
    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAsMode: RunAsMode = RunAsMode.RunAsUser,
    ) = ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsMode)

    /** Runs the program to its end and returns its output (stdout and stderr); throws when it fails or exits non-zero. */
    fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
    ): String {
        Logger.info("Running $path ${arguments.joinToString(" ")}")
        val builder = ProcessBuilder()
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
        builder.command(path.path, *arguments.toTypedArray())
        builder.directory(workingDir)
        // stderr joins stdout so only one stream has to be drained, and the child cannot stall on
        // an unread error pipe.
        builder.redirectErrorStream(true)
        val process = try {
            builder.start()
        } catch (e: Throwable) {
            errorResult("Cannot start $path: ${e.message}", e)
        }
        // Closing stdin at once gives a child that reads input an end of file rather than an
        // endless wait.
        process.outputStream.close()

        val output = StringBuilder()
        val decoder = ProcessOutputDecoder(OS.systemCharset, CharBuffer.allocate(CHAR_BUFFER_SIZE)) { output.append(it) }
        val buff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
        process.inputStream.use { input ->
            // each read blocks until data comes; nothing read while there is room means the output ended
            while (input.readToEnd(buff) == ReadResult.NEW_DATA_ARRIVED || !buff.hasRemaining()) {
                decoder.decode(buff)
            }
        }
        // Flushes whatever bytes the buffer or the decoder still hold once the stream has ended.
        decoder.end(buff)

        // Waiting only after the output is fully read keeps the child from blocking on a full pipe
        // while this thread waits for it.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            errorResult("$path exited with code $exitCode: ${output.toString().trim()}")
        }
        return output.toString()
    }

    /** Returns once the process is gone; throws when it still runs after [timeoutMs] (killing it first if [killOnTimeout]). */
    fun waitForPid(pid: Pid, timeoutMs: Int, killOnTimeout: Boolean) {
        // No handle means the process no longer exists, so there is nothing to wait for.
        val handle = ProcessHandle.of(pid.value).orElse(null) ?: return
        try {
            // Returns as soon as the process exits; only the timeout is handled here, and other
            // exceptions from get propagate.
            handle.onExit().get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            if (killOnTimeout) handle.destroyForcibly()
            errorResult("Process ${pid.value} still runs after $timeoutMs ms")
        }
    }

    /**
     * A path matches when it equals a root, or when it starts with the root plus one separator
     * after trailing separators are trimmed: root /opt/app/ matches /opt/app/bin/x but not
     * /opt/apple.
     */
    private fun isUnder(path: String, roots: List<String>): Boolean =
        roots.any { root -> path == root || path.startsWith(root.trimEnd(File.separatorChar) + File.separatorChar) }

    /** True while a running process's executable lies under one of [paths]. */
    fun scanForProcessesFromPath(paths: List<String>): Boolean =
        ProcessHandle.allProcesses().anyMatch { p -> p.info().command().map { isUnder(it, paths) }.orElse(false) }

    /** True while a running process has its working folder under one of [paths] (Linux: `/proc/<pid>/cwd`). */
    fun scanProcPidCwd(paths: List<String>): Boolean {
        // Without /proc, list returns null and the scan reports false; only all-digit names are
        // process folders.
        val pids = File("/proc").list { _, name -> name.all { it.isDigit() } } ?: return false
        return pids.any { pid ->
            try {
                // cwd is a symbolic link to the working folder; reading it fails for processes
                // that have exited or that belong to others, and those count as no match.
                isUnder(Files.readSymbolicLink(File("/proc/$pid/cwd").toPath()).toString(), paths)
            } catch (e: Exception) {
                false // gone, or not ours to read
            }
        }
    }
}
