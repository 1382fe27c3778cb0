/*
 * Turns one Project into the entry the UI serializes for a recent project, with a key that also
 * tracks the favorite flag and a chosen open item key.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project
import kotlinx.serialization.Serializable

/** One recent project as the UI shows it. */
@Serializable
data class ApplicationManagerModelProjectEntry(val key: String, val project: ProjectJson, val openItems: List<OpenItem>, val openItemKey: String) {
    @Serializable
    data class ProjectJson(val name: String, val fullPath: String, val favorite: Boolean, val displayPath: String,
        val lastModified: Long, val vcsInfo: List<VcsInfo>, val lightIconUrl: String, val darkIconUrl: String)
}

fun fromProject(project: Project): ApplicationManagerModelProjectEntry {
        // A favorite at "/work/app" gets the key ":/work/app:f", and a non-favorite gets
        // ":/work/app", so toggling favorite changes the key.
        val key = ":${project.fullPath}${if (project.favorite) ":f" else ""}"
        val jsonModel = ApplicationManagerModelProjectEntry.ProjectJson(project.name, project.fullPath, project.favorite, project.displayPath,
            project.lastModified.toEpochMilli(), project.getVcsInfo(), project.lightIconUrl, project.darkIconUrl)
        // Takes the last open item matching both the default application id and channel; otherwise
        // the first item, or "" when the project has none.
        var openItemKey = project.openItems().lastOrNull { it.applicationType == project.defaultOpenItemKey.applicationId && it.channelId == project.defaultOpenItemKey.channelId }?.key
        if (openItemKey == null) openItemKey = project.openItems().firstOrNull()?.key ?: ""
        return ApplicationManagerModelProjectEntry(key, jsonModel, project.openItems(), openItemKey)
    }
