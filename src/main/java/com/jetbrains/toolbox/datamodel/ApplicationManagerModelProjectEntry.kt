package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

fun fromProject(project: Project): ApplicationManagerModelProjectEntry {
        val key = ":${project.fullPath}${if (project.favorite) ":f" else ""}"
        val jsonModel = ApplicationManagerModelProjectEntry.ProjectJson(project.name, project.fullPath, project.favorite, project.displayPath,
            project.lastModified.toEpochMilli(), project.vcsInfo, project.lightIconUrl, project.darkIconUrl)
        var openItemKey = project.openItems().lastOrNull { it.applicationType == project.defaultOpenItemKey.applicationId && it.channelId == project.defaultOpenItemKey.channelId }?.key
        if (openItemKey == null) openItemKey = project.openItems().firstOrNull()?.key ?: ""
        return ApplicationManagerModelProjectEntry(key, jsonModel, project.openItems(), openItemKey)
    }
