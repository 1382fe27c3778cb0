/*
 * Project holds a project's paths, icons and flags, plus two mutable lists of open items and VCS
 * info that skip duplicates on insert by equality. merge folds another project's open items into
 * this one. The companion comparators order projects for a feed: favorites first, then by time and
 * name. deepCopy gives the copy its own lists so changes to one project do not reach the other.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant

data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val lightIconUrl: String = "",
    val darkIconUrl: String = "",
    private val openItems: MutableList<OpenItem> = mutableListOf(),
    private val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
    var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.empty,
    var favorite: Boolean = false
) {
    /**
     * Falls back to the other theme's icon when the requested one is empty, so Dark with only a
     * light URL returns the light URL; returns empty only when both are empty.
     */
    fun getIconUrl(theme: Theme): String {
        if (theme == Theme.Light && this.lightIconUrl.isNotEmpty()) return lightIconUrl
        if (theme == Theme.Dark && this.darkIconUrl.isNotEmpty()) return darkIconUrl

        if (this.lightIconUrl.isNotEmpty()) return lightIconUrl
        if (this.darkIconUrl.isNotEmpty()) return darkIconUrl

        return ""
    }

    fun merge(other: Project) {
        // Duplicates are skipped through appendOpenItem, which uses OpenItem equality.
        other.openItems.forEach { appendOpenItem(it) }
        // Once at least one item is installed, drop the items that are not
        if (openItems.any { it.installed }) {
            openItems.removeAll { !it.installed }
        }
    }

    /**
     * Sorts in place by OpenItem's natural ordering.
     */
    fun sortOpenItems() = openItems.sort()
    fun appendOpenItem(item: OpenItem) {
        if (openItems.contains(item))
            return

        openItems.add(item)
    }
    fun removeOpenItems() = openItems.clear()

    /**
     * Returns the live backing list, so later appends or clears show through to callers.
     */
    fun openItems(): List<OpenItem> {
        return openItems
    }

    fun hasVcs(): Boolean {
        return vcsInfo.isNotEmpty()
    }

    fun addVcsItem(info: VcsInfo) {
        if (vcsInfo.contains(info))
            return

        vcsInfo.add(info)
    }

    fun getVcsInfo(): List<VcsInfo> {
        return vcsInfo
    }

    companion object {
        fun compareByTime(a: Project, b: Project): Int {
            return if (a.lastModified == b.lastModified) {
                compareLexical(a, b)
            } else {
                // Arguments are reversed so the later Instant sorts first.
                b.lastModified.compareTo(a.lastModified)
            }
        }

        fun compareLexical(a: Project, b: Project): Int {
            return a.name.compareTo(b.name)
        }

        fun compareForFeed(a: Project, b: Project): Int {
            // Two favorites compare by name only, one favorite always sorts first, and two
            // non-favorites compare by time.
            return if (a.favorite && b.favorite) {
                compareLexical(a, b)
            } else if (a.favorite && !b.favorite) {
                -1
            } else if (!a.favorite && b.favorite) {
                1
            } else compareByTime(a, b)
        }

        val feedComparator: Comparator<Project> = Comparator<Project> { a, b -> Project.compareForFeed(a, b) }
    }

    fun deepCopy(): Project {
        // Plain copy would share the same list objects between both projects.
        return this.copy(openItems = this.openItems.toMutableList(), vcsInfo = this.vcsInfo.toMutableList())
    }
}
