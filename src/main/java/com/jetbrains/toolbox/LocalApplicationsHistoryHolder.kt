/*
 * Gives access to each local channel's installation history and lets callers delete a channel's
 * entry.
 */
package com.jetbrains.toolbox

interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): LocalApplicationsHistory

    fun deleteEntry(channel: LocalChannel)
}
