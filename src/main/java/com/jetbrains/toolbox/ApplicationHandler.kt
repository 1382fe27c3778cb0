package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

/**
 * Handler with callbacks for the lifecycle and installation steps of a specific application.
 * All callbacks do nothing by default.
 */
abstract class ApplicationHandler {

  /**
   * Application name
   */
  abstract val name: String

  open suspend fun onApplicationInstalled(item: LocalFeedItem) {
    //pass
  }

  open suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
    //pass
  }

  /**
   * Callback for application removal.
   */
  open suspend fun onApplicationRemoved(item: LocalFeedItem) {
    //pass
  }

  /**
   * Callback for application that's going to be uninstalled
   */
  open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    //pass
  }

  /**
   * Callback for application that has been uninstalled
   */
  open suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    //pass
  }

  /**
   * Callback for application refresh
   */
  open suspend fun onApplicationRefresh(item: LocalFeedItem) {
    //pass
  }

  open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
    //pass
  }

  /**
   * Returns installation step data to use for installation.
   * By default, returns [step] unchanged.
   */
  open fun processInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File): AdditionalInstallStep =
    step

  /**
   * Returns a command to use.
   * By default, returns [command] unchanged.
   */
  open fun processInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, command: AdditionalInstallStep.Command, tempDir: File, logsDir: File): AdditionalInstallStep.Command =
    command

  /**
   * Can be overridden to clean up after an install step command.
   */
  open fun cleanupInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, command: AdditionalInstallStep.Command, tempDir: File, logsDir: File) {
    //pass
  }

  /**
   * Can be overridden to clean up temporary data if any.
   */
  open fun cleanupInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File) {
    //pass
  }

  companion object {
    @JvmStatic fun applicationManagers(): Any? = Companion
    @JvmStatic fun getApplicationManagers(): Any? = Companion
    @JvmStatic fun XmlUtilExa(): Any? = Companion
    @JvmStatic fun getXmlUtilOptional(): Any? = Companion
  }
}
