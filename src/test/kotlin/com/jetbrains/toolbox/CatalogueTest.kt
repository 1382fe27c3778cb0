/*
 * Drives the catalogue through the native API against a StandInServer: loading signed feeds on
 * refresh, refusing them once the server tampers with them, offering a self-update and fetching a
 * remote file. Each test gets a fresh home from withJoinedServices, so the tests that read the
 * catalogue call refresh first.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class CatalogueTest {
    @Test
    fun `refresh loads the signed feeds, a tampered feed is refused and the catalogue stays`() = withJoinedServices { api, server, _ ->
        // seven builds for this machine, one of them expired: the Windows and macOS builds and the one whose requirements
        // it misses are left out
        val answer = api.json("refresh")
        // Both counts are read as text from the JSON answer, and the whole answer is put in the
        // message so a wrong count shows what came back.
        assertEquals(listOf("7", "1"), listOf(answer.text("entries"), answer.text("patches")), "$answer")
        server.tamper = true
        // A refresh of tampered feeds answers with an error field instead of counts.
        assertNotNull(api.json("refresh").text("error"))
        // The remote list still holds the four tool types from the first refresh, so the refused
        // refresh left the catalogue in place.
        assertEquals(listOf("devtools-app", "sample-editor", "sample-notes", "sample-viewer"),
            api.json("model").jsonObject["remote"]!!.jsonArray.map { it.text("item", "applicationType") })
    }

    @Test
    fun `selfUpdate offers the catalogue's newer build of the app`() = withJoinedServices { api, _, _ ->
        api.request("refresh", "{}")
        val update = api.json("selfUpdate")
        assertEquals(listOf("true", "2.1.0", "2.0.0"), listOf(update.text("available"), update.text("build"), update.text("currentItem", "build")))
    }

    @Test
    fun `resource answers a remote file in base64`() = withJoinedServices { api, server, _ ->
        val path = "/packages/sample-viewer-3.0.0-linux.tar.gz"
        // The request names the catalogue's remote host, yet the answer must equal the bytes the
        // local server gives for the same path, decoded from base64.
        val answer = api.json("resource", """{"uri":"https://services.invalid$path"}""").jsonPrimitive.content
        assertContentEquals(URI("http://127.0.0.1:${server.port}$path").toURL().readBytes(), Base64.getDecoder().decode(answer))
    }
}
