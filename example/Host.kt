/*
 * Reads commands from standard input and prints one reply line for each until input ends, after
 * starting the backend.
 */
package example

import com.jetbrains.toolbox.entry.ToolboxEntry
import kotlin.system.exitProcess

/**
 * Example host: does the native shell's part. It starts the backend, then reads lines `METHOD JSON`
 * from standard input, passes each to the backend and prints the reply on one line.
 */
fun main(args: Array<String>) {
    val api = ToolboxEntry.startToolbox(args) ?: run {
        System.err.println("The backend did not start; see the log")
        exitProcess(1)
    }
    while (true) {
        val line = readLine() ?: break
        if (line.isBlank()) continue
        val method = line.substringBefore(' ').trim()
        // A line with no space gives the whole line as the method and empty params; "ping {}"
        // gives method "ping" and params "{}".
        val params = line.substringAfter(' ', "").trim()
        println(api.request(method, params))
        System.out.flush()
    }
    exitProcess(0)
}
