package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.fromProject
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectsReaderTest {
    @Test
    fun recentProjectsAreMergedByPathAndSortedFavouritesFirstThenNewest() {
        val home = createTempDirectory("projects").toFile()
        val saved = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            fun tool(type: String): LocalFeedItem {
                val dir = File(home, "apps/$type/ch-0/1.0")
                return LocalFeedItem.localApplication(RemoteFeedItem(productCode = type, build = "1.0"), dir.path, dir.path,
                    LocalChannel(false, dir.parentFile, type, "ch-0", false))
            }
            fun recent(folder: String, json: String) =
                File(home, ".config/$folder/options/recent-projects.json").apply { parentFile.mkdirs(); writeText(json) }
            recent("sample-editor1.0", """{"projects": [{"path": "${home.path}/old", "lastOpened": 1000},
                {"path": "${home.path}/shared", "lastOpened": 2000}]}""")
            recent("sample-notes2.0", """{"projects": [{"path": "${home.path}/shared", "lastOpened": 5000},
                {"path": "${home.path}/fav", "favorite": true, "lastOpened": 10}]}""")

            val projects = ProjectsReader().read(listOf(tool("sample-editor"), tool("sample-notes")))

            assertEquals(listOf("fav", "shared", "old"), projects.map { it.name })
            assertEquals("~/shared", projects[1].displayPath)
            assertEquals(listOf("sample-editor", "sample-notes"), projects[1].openItems().map { it.applicationType })
            assertEquals("sample-notes/ch-0", fromProject(projects[1]).openItemKey)
        } finally {
            System.setProperty("user.home", saved)
        }
    }
}
