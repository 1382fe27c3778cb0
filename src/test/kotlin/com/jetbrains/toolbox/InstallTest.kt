/*
 * Checks install, update, rollback, update all and purge through the native API, looking both at
 * the JSON answers and at the files under the data folder. withServices refreshes the catalogue
 * and hands over the data folder in the fresh home, so build folders can be checked as
 * apps/<type>/<channel>/<build>. Channels are named ch-0, ch-1 in the order they are installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StandInServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InstallTest {
    /**
     * Every test here needs the catalogue that refresh loads before it can install or update.
     */
    private fun withServices(block: (AppNativeApi, StandInServer, File) -> Unit) = withJoinedServices { api, server, home ->
        api.request("refresh", "{}")
        block(api, server, File(home, ".local/share/devtools"))
    }

    /**
     * Parses the answer as a JSON object; an answer that is not an object throws here.
     */
    private fun AppNativeApi.call(method: String, params: String) = Json.parseToJsonElement(request(method, params)).jsonObject

    /**
     * single() throws when the model holds no online tool or several, so this is only for tests
     * with one channel.
     */
    private fun activeBuild(api: AppNativeApi) = api.call("model", "{}")["online"]!!.jsonArray.single().jsonObject.build()

    /**
     * Model entries and instantRollback entries both carry the build under item, so this reads
     * either.
     */
    private fun JsonObject.build() = get("item")!!.jsonObject["build"]!!.jsonPrimitive.content

    @Test
    fun `install puts the build with its marker file and history into a new channel`() = withServices { api, _, data ->
        assertEquals("ch-0", api.call("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")["channelId"]!!.jsonPrimitive.content)
        val build = File(data, "apps/sample-editor/ch-0/1.0.0")
        assertTrue(File(build, "bin/sample-editor.sh").canExecute())
        assertTrue(LocalFeedItem.getFeedItemFile(build).isFile)
        // history.json lives in the channel folder, one level above the build folder.
        assertTrue(File(build.parentFile, "history.json").readText().contains("\"Install\""))
        assertEquals("1.0.0", activeBuild(api))
    }

    @Test
    fun `an update goes through the patch, a rollback makes the build before active and offers no rollback to itself`() = withServices { api, _, data ->
        api.call("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
        api.call("update", """{"applicationType":"sample-editor","channelId":"ch-0"}""")
        assertEquals("1.0.1", activeBuild(api))
        val build = File(data, "apps/sample-editor/ch-0/1.0.1")
        // new-notes present and old-notes gone show that 1.0.1 holds the new build's files, not a
        // copy of 1.0.0.
        assertTrue(File(build, "lib/new-notes.txt").isFile)
        assertFalse(File(build, "lib/old-notes.txt").exists())
        val downloads = File(data, "download").list()!!.toList()
        // A .patch.zip was downloaded and no full 1.0.1 archive, which tells the patch path apart
        // from a full download.
        assertTrue(downloads.any { it.endsWith(".patch.zip") } && downloads.none { it.endsWith("1.0.1-linux.tar.gz") }, "$downloads")
        api.call("rollback", """{"applicationType":"sample-editor","channelId":"ch-0"}""")
        assertEquals("1.0.0", activeBuild(api))
        // Right after a rollback, instantRollback is JSON null: no way back is offered to the
        // build just left.
        assertEquals(JsonNull, api.call("model", "{}")["online"]!!.jsonArray.single().jsonObject["instantRollback"])
        api.call("update", """{"applicationType":"sample-editor","channelId":"ch-0"}""")
        // Updating again to 1.0.1 makes 1.0.0 the instantRollback target.
        assertEquals("1.0.0", api.call("model", "{}")["online"]!!.jsonArray.single().jsonObject["instantRollback"]!!.jsonObject.build())
    }

    @Test
    fun `an expired build is refused, update all and purge old act on every installed tool`() = withServices { api, _, data ->
        assertTrue(api.call("install", """{"applicationType":"sample-editor","build":"0.9.0"}""").containsKey("error"))
        assertFalse(File(data, "apps/sample-editor").exists())
        // Two installs of the same build give two channels, ch-0 and ch-1.
        repeat(2) { api.call("install", """{"applicationType":"sample-editor","build":"1.0.0"}""") }
        // Reading the events here drains the install events, so the next read holds only what
        // updateAll produced.
        api.request("events", "{}")
        val online = api.call("updateAll", "{}")["online"]!!.jsonArray
        assertEquals(listOf("1.0.1", "1.0.1"), online.map { it.jsonObject.build() })
        // One done state is expected for the whole updateAll, not one per channel.
        assertEquals(1, Json.parseToJsonElement(api.request("events", "{}")).jsonArray.count { it.toString().contains("\"state\":\"done\"") })
        api.call("purgeOld", "{}")
        // Only names starting with a digit are builds, which skips files such as history.json;
        // after purgeOld each channel keeps only 1.0.1.
        for (channel in listOf("ch-0", "ch-1")) assertEquals(listOf("1.0.1"), File(data, "apps/sample-editor/$channel").list()!!.filter { it[0].isDigit() })
    }

    @Test
    fun `a package whose checksum does not match fails and leaves no build`() = withServices { api, server, data ->
        server.corrupt = true
        val answer = api.call("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
        assertTrue(answer["error"]!!.jsonPrimitive.content.contains("Checksum mismatch"), "$answer")
        // The failed install leaves neither the channel folder nor an online entry.
        assertFalse(File(data, "apps/sample-editor/ch-0").exists())
        assertEquals(0, api.call("model", "{}")["online"]!!.jsonArray.size)
    }
}
