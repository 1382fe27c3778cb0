/*
 * Checks that diskUsage counts the older build kept after an update and the download cache, and
 * that clearCache empties the cache.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class DiskUsageTest {
    /**
     * Sums the lengths of all regular files below this folder and gives the total as text, so it
     * compares directly with the JSON answer.
     */
    private fun File.size() = walkTopDown().filter { it.isFile }.sumOf { it.length() }.toString()

    @Test
    fun `disk usage counts the older build and the download cache, clearCache empties the cache`() = withJoinedServices { api, _, home ->
        api.request("refresh", "{}")
        api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
        api.request("update", """{"applicationType":"sample-editor","channelId":"ch-0"}""")
        val data = File(home, ".local/share/devtools")
        val usage = api.json("diskUsage")
        // After the update to 1.0.1, totalApplicationSize equals the size of the 1.0.0 folder
        // alone.
        assertEquals(File(data, "apps/sample-editor/ch-0/1.0.0").size(), usage.text("totalApplicationSize"))
        assertEquals(File(data, "download").size(), usage.text("downloadCacheSize"))
        assertEquals("0", api.json("clearCache").text("downloadCacheSize"))
        assertEquals(emptyList(), File(data, "download").list()!!.toList())
    }
}
