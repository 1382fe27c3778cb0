/*
 * Decodes each installed tool's recent-projects JSON into RecentProjectsFile and turns each entry
 * into a Project with toProject. read then merges the entries for one folder across files and
 * tools. The file lookup is a constructor parameter that defaults to defaultRecentProjectsFiles,
 * so other locations can be plugged in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.time.Instant
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

/** An IDE's recent-projects file: the projects it opened, each with its path and when it was last opened. */
@Serializable
data class RecentProjectsFile(val projects: List<RecentProject> = emptyList())

@Serializable
data class RecentProject(val path: String, val name: String? = null, val favorite: Boolean = false,
    val lastOpened: Long = 0, val vcs: List<VcsInfo> = emptyList())

/**
 * The recent projects of the installed tools: each tool's recent-projects files read, the projects merged by
 * path (with every tool that opened them), sorted favourites first, then newest first.
 */
class ProjectsReader(private val recentProjectsFiles: (LocalFeedItem) -> List<File> = ::defaultRecentProjectsFiles) {

    /**
     * Projects are keyed by absolute path. Missing files are skipped, and a file that cannot be
     * read or decoded is logged and skipped while the other files still count.
     */
    fun read(items: List<LocalFeedItem>): List<Project> {
        val byPath = LinkedHashMap<String, Project>()
        for (item in items) {
            for (file in recentProjectsFiles(item).filter { it.isFile }) {
                val recent = try {
                    jsonx.decodeFromString(RecentProjectsFile.serializer(), file.readText())
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot read the recent projects in $file")
                    continue
                }
                for (entry in recent.projects) {
                    val project = toProject(item, entry)
                    val known = byPath[project.fullPath]
                    // The entry opened last becomes the kept project and takes in the other's open
                    // items; on a tie the one seen first is kept, and a favourite mark on either
                    // side survives.
                    byPath[project.fullPath] = when {
                        known == null -> project
                        known.lastModified >= project.lastModified -> known.also { it.merge(project); it.favorite = it.favorite || project.favorite }
                        else -> project.also { it.merge(known); it.favorite = it.favorite || known.favorite }
                    }
                }
            }
        }
        // Each project's open items are sorted before the list itself is ordered by
        // Project.feedComparator.
        return byPath.values.onEach { it.sortOpenItems() }.sortedWith(Project.feedComparator)
    }

    private fun toProject(item: LocalFeedItem, entry: RecentProject): Project {
        // Making entry.path absolute gives the same folder one key even when two tools list it.
        val path = File(entry.path).absolutePath
        val home = StandardPaths.home.absolutePath
        // Without a name, the folder name is used, and a lastOpened of 0 becomes the epoch. With
        // home /home/u, /home/u/src/p shows as ~/src/p, while /home/u2/p stays as it is because a
        // separator must follow the home path.
        val project = Project(
            name = entry.name ?: File(path).name,
            fullPath = path,
            displayPath = if (path.startsWith(home + File.separator)) "~" + path.substring(home.length) else path,
            lastModified = Instant.ofEpochMilli(entry.lastOpened),
            defaultOpenItemKey = ApplicationIdAndChannel(item.applicationType, item.channelId),
            favorite = entry.favorite
        )
        // Each project starts with one open item for the tool that listed it, keyed type/channel;
        // merging adds the items of the other tools.
        project.appendOpenItem(OpenItem("${item.applicationType}/${item.channelId}", item.applicationType, item.channelId, item.isInstalled))
        entry.vcs.forEach { project.addVcsItem(it) }
        return project
    }

    companion object {
        const val RECENT_PROJECTS_FILE = "recent-projects.json"

        /** The tool's config folders (named after its type, one per version) and the recent-projects file in each. */
        fun defaultRecentProjectsFiles(item: LocalFeedItem): List<File> =
            StandardPaths.configLocationFile.listFiles { f -> f.isDirectory && f.name.startsWith(item.applicationType) }
                ?.map { it / "options" / RECENT_PROJECTS_FILE } ?: emptyList()
    }
}
