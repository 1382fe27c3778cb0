/*
 * Opens a feed link through openUrl and follows what it starts: a proposeInstall event naming the
 * feed's single tool, then installProposed putting that tool into the model's online list.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class FeedLinkTest {
    @Test
    fun `a feed link proposes its single tool and installProposed installs it`() = withJoinedServices { api, _, _ ->
        api.request("openUrl", """{"url":"devtools://feed/install?url=https://services.invalid/feeds/v1/included.feed"}""")
        // single fails when the events hold no proposeInstall or more than one.
        val proposed = api.json("events").jsonArray.single { it.text("event") == "proposeInstall" }
        assertEquals("sample-viewer", proposed.text("data", "applicationType"))
        api.request("installProposed", "{}")
        assertEquals(listOf("sample-viewer"), api.json("model").jsonObject["online"]!!.jsonArray.map { it.text("item", "applicationType") })
    }
}
