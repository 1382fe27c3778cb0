package com.jetbrains.toolbox

/** A snapshot of the running actions' progress for the launcher badge or the taskbar. */
data class ProgressData(
  val progressType: ActionProgress.ProgressType,
  val currentStep: Long,
  val totalSteps: Long,
)
