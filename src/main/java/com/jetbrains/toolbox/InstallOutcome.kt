package com.jetbrains.toolbox

/** Result of a full install. */
enum class InstallOutcome { FAILED, ALREADY_HERE, SUCCEEDED }

/** Result of installing through patches. */
enum class PatchOutcome { NO_PATCHES, SUCCEEDED, FAILED, FAILED_DOWNLOAD }
