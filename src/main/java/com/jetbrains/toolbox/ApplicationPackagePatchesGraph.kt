/*
 * Picks a chain of patches that updates an installed build to a remote build at the lowest total
 * download size. The constructor builds one OptimalPatches per application type found among the
 * local items. Each one stores the valid local builds and, for every reachable build, the last
 * patch on its cheapest path from any local build. select walks back from the target build through
 * those patches to a local build. It accepts the chain only when its size beats the full package
 * by a margin that grows with the patch count. All graph work happens at construction, and select
 * only reads the maps.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

class ApplicationPackagePatchesGraph(
    localItems: List<LocalFeedItem>,
    patches: List<RemotePatchItem>
) {

    private val myApplicationTypeToPatches = mutableMapOf<String, OptimalPatches>()

    init {
        val applicationTypes = mutableSetOf<String>()
        localItems.forEach { localItem ->
            val applicationType = localItem.applicationType
            // The set ensures a type is built once, even when many local items share it.
            if (applicationType !in applicationTypes) {
                applicationTypes.add(applicationType)
                myApplicationTypeToPatches[applicationType] =
                    OptimalPatches(applicationType, localItems, patches)
            }
        }
    }

    fun select(item: RemoteFeedItem): InstallPatchSequence? {
        // Returns null when no local item has the remote item's application type.
        val patches = myApplicationTypeToPatches[item.applicationType] ?: return null
        return patches.selectBestUpdate(item)
    }

    private class OptimalPatches(
        applicationType: String,
        localItems: List<LocalFeedItem>,
        _patches: List<RemotePatchItem>
    ) {
        /**
         * Maps each valid local base build of this type to its item. These builds are the roots
         * where backward walks stop.
         */
        private val myBuild_to_local: MutableMap<String, LocalFeedItem> = mutableMapOf()
        /**
         * Maps each reachable target build to the patch that ends its cheapest path.
         */
        private val myBuildTo_to_patch: MutableMap<String, RemotePatchItem> = mutableMapOf()

        init {
            localItems.forEach {
                if (applicationType == it.applicationType && ApplicationPackagePatcher.isValidBaseItem(
                        it
                    )
                ) {
                    myBuild_to_local[it.build] = it
                }
            }
            // With no valid base build, both maps stay empty, so findPatches always returns null
            // for this type.
            if (myBuild_to_local.isNotEmpty()) {
                val patches = arrayListOf<RemotePatchItem>()
                _patches.forEach {
                    if (applicationType == it.applicationType && ApplicationPackagePatcher.isValidPatchItem(
                            it
                        )
                    ) {
                        patches.add(it)
                    }
                }

                // Shortest paths (by total patch size) from the local builds to every reachable build,
                // similar to Dijkstra's algorithm without a heap:
                // * each patch is taken at most once
                // * a patch is skipped if it leads to a longer path to an already reached build
                val dist = mutableMapOf<String, Long>()
                for (item in myBuild_to_local.values) {
                    // Every local build is a source at distance 0, so paths may start from
                    // whichever installed build is cheapest.
                    dist[item.build] = 0
                }
                while (true) {
                    val edge = removeMin(dist, patches) ?: break
                    // dist[edge.buildFrom] is present because removeMin only returns patches whose
                    // source is already in dist.
                    val cur_dist = dist[edge.buildFrom]!! + edge.size
                    val next = edge.buildTo
                    // Example: local 1.0; patches 1.0→1.1 of 30, 1.1→1.2 of 20, and 1.0→1.2 of 70.
                    // Then 1.1 gets 30 and 1.2 gets 50. The 70 patch is skipped here and keeps the
                    // stored patch.
                    if (dist.containsKey(next) && dist[next]!! <= cur_dist) {
                        continue
                    }
                    dist[next] = cur_dist
                    myBuildTo_to_patch[next] = edge
                }
            }
        }

        /**
         * Linear scan over the remaining patches whose source is reached. It returns the one with
         * the smallest total distance, keeping the first on ties. Removing it ensures each patch
         * is taken once, so the loop ends.
         */
        private fun removeMin(dist: Map<String, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
            var bestEdge: RemotePatchItem? = null
            var bestDist = 0L
            for (patch in patches) {
                val cur_dist = dist[patch.buildFrom] ?: continue
                // bestDist starts at 0, but the null check makes the first candidate set it.
                if (bestEdge == null || cur_dist + patch.size < bestDist) {
                    bestEdge = patch
                    bestDist = cur_dist + patch.size
                }
            }
            if (bestEdge == null) return null
            patches.remove(bestEdge)
            return bestEdge
        }

        // Patches are used only if their total size is below (1 - PATCH_OVERHEAD * patch count)
        // of the full package size
        fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
            val result = findPatches(item)
            // Example: a package of 1000 with 2 patches gives a limit of 1000 × 0.5 = 500, so 400
            // passes and 600 fails. With 4 or more patches the limit is at most 0, so the chain is
            // never chosen.
            if (result != null
                && result.downloadSize < item.`package`.size * (1 - PATCH_OVERHEAD * result.patches.size)
            ) {
                return result
            }
            return null
        }

        private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
            val list = fastMutableListOf<RemotePatchItem>()
            var item_build = item.build
            while (true) {
                val localItem = myBuild_to_local[item_build]
                if (localItem != null) {
                    return InstallPatchSequence(localItem, list)
                }
                // Returns null when the target build was never reached from any local build.
                val patch = myBuildTo_to_patch[item_build] ?: return null
                // Prepending orders the list from the local build toward the target.
                list.add(0, patch)
                item_build = patch.buildFrom
            }
        }

        internal companion object {
            private const val PATCH_OVERHEAD = 0.25
        }
    }
}
