package com.jetbrains.toolbox

/** The progress of one user-visible action. */
interface ActionProgress {
  enum class ProgressType { NORMAL, INDETERMINATE, INFERIOR, HIDDEN }
}
