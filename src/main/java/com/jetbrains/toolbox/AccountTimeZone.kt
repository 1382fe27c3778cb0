package com.jetbrains.toolbox

import java.time.ZoneId
import java.time.ZoneOffset

/** The zone in which the account service's dates (licence ends) are compared. */
val JETBRAINS_ACCOUNT_TIMEZONE: ZoneId = ZoneOffset.UTC
