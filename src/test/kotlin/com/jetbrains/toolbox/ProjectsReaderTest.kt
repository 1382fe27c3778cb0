/*
 * Checks the projects answer, which merges the recent-projects files of the installed tools by
 * path: favourites first, then the newest by lastOpened, each project listing the tools that had
 * it open. The files are written after the installs, in per-tool folders named after the tool and
 * its version, such as sample-editor1.0.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectsReaderTest {
    @Test
    fun `projects merges the tools' recent projects by path, favourites first, then newest`() = withJoinedServices { api, _, home ->
        api.request("refresh", "{}")
        api.request("install", """{"applicationType":"sample-editor"}""")
        api.request("install", """{"applicationType":"sample-notes"}""")
        fun recent(folder: String, json: String) =
            File(home, ".config/$folder/options/recent-projects.json").apply { parentFile.mkdirs(); writeText(json) }
        recent("sample-editor1.0", """{"projects": [{"path": "$home/old", "lastOpened": 1000}, {"path": "$home/shared", "lastOpened": 2000}]}""")
        recent("sample-notes2.0", """{"projects": [{"path": "$home/shared", "lastOpened": 5000}, {"path": "$home/fav", "favorite": true, "lastOpened": 10}]}""")

        // fav is a favourite, so it comes first despite lastOpened 10; shared is opened at 2000
        // and 5000, either of which beats old at 1000.
        val projects = api.json("projects").jsonArray
        assertEquals(listOf("fav", "shared", "old"), projects.map { it.text("project", "name") })
        // The home part of the path is shown as ~.
        assertEquals("~/shared", projects[1].text("project", "displayPath"))
        // shared appears in both tools' files, so both tools are listed for it.
        assertEquals(listOf("sample-editor", "sample-notes"), projects[1].jsonObject["openItems"]!!.jsonArray.map { it.text("applicationType") })
    }
}
