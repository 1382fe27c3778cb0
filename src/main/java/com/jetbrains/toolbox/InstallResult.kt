/*
 * Holds an install outcome, error text that defaults to empty, and a patch outcome that defaults
 * to NO_PATCHES.
 */
package com.jetbrains.toolbox

class InstallResult(val details : InstallOutcome, val errorString : String = "", val patchDetails : PatchOutcome = PatchOutcome.NO_PATCHES,
                    integratedSuccessfully : Boolean = true)
