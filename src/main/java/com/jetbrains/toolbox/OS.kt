/*
 * Reads platform facts from system properties, the environment and the process handle, and exposes
 * them as plain values. Most values are fixed when the object loads. kernelVersion, systemCharset,
 * applicationExecutable and xdgCurrentDesktop are read again on every access, and glibcVersion is
 * computed on first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.File
import java.nio.charset.Charset

/** Facts about the running platform and process. */
object OS {
    /**
     * The name is lowercased so that the prefix tests below match names such as "Windows 10" or
     * "Mac OS X".
     */
    private val osName: String = System.getProperty("os.name").lowercase()

    val isWindows: Boolean = osName.startsWith("windows")

    val isMac: Boolean = osName.startsWith("mac")

    val isLinux: Boolean = osName.startsWith("linux")

    /**
     * Anything that is not Windows or Mac is reported as linux.
     */
    val type: String get() = if (isWindows) "windows" else if (isMac) "mac" else "linux"

    val kernelName: String = System.getProperty("os.name")

    /** `os.version`: the kernel release on Linux. */
    val kernelVersion: Version
        get() = Version(System.getProperty("os.version") ?: "")

    /**
     * Both spellings of each architecture map to one name, and other architectures pass through
     * unchanged.
     */
    val cpuArch: String = when (val arch = System.getProperty("os.arch")) {
        "amd64", "x86_64" -> "x86_64"
        "aarch64", "arm64" -> "aarch64"
        else -> arch
    }


    /** The C library's version on glibc systems, zero elsewhere. */
    val glibcVersion: Version by lazy {
        // On Linux the C library is queried through JNA, and any failure, as on a system without
        // glibc, gives Version.ZERO.
        if (!isLinux) Version.ZERO
        else runCatching { Version(com.sun.jna.Function.getFunction("c", "gnu_get_libc_version").invokeString(arrayOf(), false)) }
            .getOrDefault(Version.ZERO)
    }

    fun isMacArm(): Boolean = isMac && cpuArch == "aarch64"

    val systemCharset: Charset
        get() = if (isWindows) Charset.forName(System.getProperty("sun.jnu.encoding") ?: "UTF-8") else Charsets.UTF_8

    val PID: Long = ProcessHandle.current().pid()

    /** The running program's own executable: the `app.executable` property when the launcher sets it, else the JVM's. */
    val applicationExecutable: File
        get() = File(System.getProperty("app.executable")
            ?: ProcessHandle.current().info().command().orElse("java"))

    val xdgCurrentDesktop: String get() = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
}
