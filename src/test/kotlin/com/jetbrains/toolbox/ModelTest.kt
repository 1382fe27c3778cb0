/*
 * Checks the lists of the model answer after a catalogue refresh, an install, and a tool copied
 * outside the data folder that is found only through its desktop entry; it also checks that
 * skipUpdate records the skipped build. The before hook copies the tool and writes the desktop
 * entry before the services start, so detection already sees them at start-up.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import stubs.FeedBuilder
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ModelTest {
    @Test
    fun `the model lists the installed tool with its update, a build found through its desktop entry, and the catalogue`() {
        // lateinit because the folder is set inside the before hook but is needed again by the
        // assertions.
        lateinit var notes: File
        withJoinedServices({ home, _ ->
            notes = File(home, "elsewhere/notes")
            File(FeedBuilder.findStubsRoot(), "catalogue/tools/sample-notes/2.0.0").copyRecursively(notes)
            // The Exec line points at the copied tool's script; the installDir assertion shows the
            // tool's folder is worked out from it.
            File(home, ".local/share/applications/notes.desktop").apply { parentFile.mkdirs() }
                .writeText("[Desktop Entry]\nType=Application\nName=Notes\nExec=$notes/bin/sample-notes.sh %f\n")
        }) { api, _, _ ->
            api.request("refresh", "{}")
            api.request("install", """{"applicationType":"sample-editor","build":"1.0.0"}""")
            val model = api.json("model").jsonObject
            // Each entry becomes its type, build and default update build joined by spaces;
            // listOfNotNull drops an absent update, so sample-notes gives just "sample-notes
            // 2.0.0".
            fun tools(kind: String) = model[kind]!!.jsonArray.map {
                listOfNotNull(it.text("item", "applicationType"), it.text("item", "build"), it.text("defaultUpdate", "item", "build")).joinToString(" ")
            }
            assertEquals(listOf("sample-editor 1.0.0 1.0.1"), tools("online"))
            assertEquals(listOf("sample-notes 2.0.0"), tools("detected"))
            assertEquals(notes.path, model["detected"]!!.jsonArray.single().text("installDir"))
            assertEquals(listOf("devtools-app 2.1.0", "sample-editor 1.0.1", "sample-notes 2.0.0", "sample-viewer 3.0.0"), tools("remote"))
            assertEquals(emptyList(), tools("offline"))
            api.request("skipUpdate", """{"applicationType":"sample-editor","channelId":"ch-0"}""")
            assertEquals("1.0.1", api.json("model").jsonObject["online"]!!.jsonArray.single().jsonObject["skippedUpdates"]!!.jsonArray.single().text("build"))
        }
    }
}
