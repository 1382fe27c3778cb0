/*
 * Holds the desktop work shared by every OS and leaves the OS-specific parts abstract; create
 * picks the Windows, Mac or Linux subclass. At start, performStartupTasks reads the CommandLine.
 * An uninstall, or an install off Linux, runs and then throws
 * ExitAfterStartupTaskPerformedException to end the start. The install mode on Linux, or the
 * integrate flag, only ties the app into the desktop. After an install, runProduct starts the
 * copied program with copyArguments, which are the same arguments without the install target.
 * Paths and links are opened through java.awt.Desktop first, and a failure is logged or handed to
 * a fallback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import org.tinylog.kotlin.Logger
import java.awt.Desktop
import java.io.File
import java.net.URI

/** The app's own install, autorun and the desktop's tools to open files and links; one subclass per OS. */
abstract class OSIntegrationManagerImpl(protected val commandLine: CommandLine, protected val logFile: File) : OSIntegrationManager {

    /** Copies the running app into its install folder and starts the copy. */
    abstract fun install(installTarget: String)

    /** Undoes what [install] and [ensureOSIntegration] set up. */
    abstract fun uninstall()

    /** Ties the app into the desktop at start; by default only its autorun. */
    open fun ensureOSIntegration(runOnStartup: Boolean) {
        ensureAutorun(runOnStartup)
    }

    abstract fun ensureAutorun(enabled: Boolean)

    abstract fun openFile(filename: String)

    /** Opens the desktop's proxy settings; logs where no tool for them is found. */
    abstract fun openSystemProxySettings()

    open fun editFile(filename: String) = openFile(filename)

    /** The generic browser of the JVM, when the desktop's own tool did not start. */
    override fun openUrl(url: String) {
        // Failures are only logged, and the caller is never told.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { Logger.warn("Cannot open $url: ${it.message}") }
    }

    override fun openEventLog(eventLogPath: String) = openPath(eventLogPath)

    fun openPath(path: String) {
        // When Desktop cannot open the path, the subclass's openFile gets a try after the warning.
        runCatching { Desktop.getDesktop().open(File(path)) }
            .onFailure { Logger.warn("Cannot open $path: ${it.message}"); openFile(path) }
    }

    abstract fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks

    /** Where the IDE configuration's older versions keep their recent projects. */
    open fun getOldConfigPaths(config: IntelliJConfiguration): List<String> = emptyList()

    /** Starts the app's copy in [binDir] after an install, with [copyArguments]. */
    fun runProduct(binDir: File, success: Boolean) {
        // The copy is expected under the running program's file name; when it is missing, a
        // warning is logged and nothing starts.
        val executable = File(binDir, StandardPaths.applicationFile.name)
        if (!executable.isFile) {
            Logger.warn("No program to start in $binDir")
            return
        }
        Processes.forkProcessNoWait(executable, copyArguments(success), binDir)
    }

    /** The arguments of the app's copy after an install; a failed install adds the update-failed flag. */
    open fun copyArguments(success: Boolean): List<String> {
        // the copy gets the same arguments but the install target, which the copy is
        val arguments = commandLine.arguments.toMutableList()
        // indexOf gives -1 when the target is absent. With arguments ["a", "-i", "/t"] and target
        // "/t" at index 2, removing index 2 and then index 1 leaves ["a"].
        val target = if (commandLine.installTarget.isEmpty()) -1 else arguments.indexOf(commandLine.installTarget)
        // Index 0 is excluded because no option stands before it to remove.
        if (target > 0) {
            // The higher index is removed first, so the lower index still points at the option.
            arguments.removeAt(target)
            arguments.removeAt(target - 1)
        }
        if (!success) arguments += UPDATE_FAILED_FLAG
        return arguments
    }

    /** The start's tasks of the command line: uninstall, install, or tie the app into the desktop; the first two end the start. */
    fun performStartupTasks(runOnStartup: () -> Boolean) {
        // Uninstall is checked first, so it wins when both modes are given.
        if (commandLine.isUninstallMode) {
            uninstall()
            throw ExitAfterStartupTaskPerformedException("Uninstalled")
        }
        if (commandLine.isInstallMode && !OS.isLinux) {
            install(commandLine.installTarget)
            throw ExitAfterStartupTaskPerformedException("Installed")
        }
        // runOnStartup is called only here, so it is never evaluated when an earlier branch
        // throws.
        if (commandLine.isInstallMode || commandLine.isIntegrateIntoSystem) ensureOSIntegration(runOnStartup())
    }

    protected fun ensureSuccess(message: String, action: () -> Unit) {
        try {
            action()
        } catch (e: Throwable) {
            // Throwable is caught, so errors as well as exceptions reach errorResult together with
            // the message.
            errorResult(message, e)
        }
    }

    companion object {
        private const val UPDATE_FAILED_FLAG = "--update-failed"

        /** Starts a program found on the PATH; false when it is missing or does not start. */
        fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
            // A program that StandardPaths.findExecutable cannot find gives false without any
            // start attempt.
            val file = StandardPaths.findExecutable(executable) ?: return false
            // forkProcessNoWait does not wait, so true only means the start call returned, not
            // that the program ran to completion.
            return runCatching { Processes.forkProcessNoWait(file, args.toList()) }
                .onFailure { Logger.warn("Cannot start $file: ${it.message}") }
                .isSuccess
        }

        /** The manager of the running OS. */
        fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl = when {
            // Anything that is not Windows or Mac gets the Linux manager.
            OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
            OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
            else -> OSIntegrationManagerLinux(commandLine, logFile)
        }
    }
}
