/*
 * Finds files on the device's shared storage that match a free-text query, ranks them and returns
 * a capped list. LocalFileQueryInterpreter turns the query into a plan of topic groups,
 * extensions, a date cutoff, sort and limit options. storageRoots collects the volume roots and
 * puts well-known media and download folders ahead of each volume. searchRoots walks those roots
 * depth-first, filtering and scoring each regular file. Files that match only some topic groups
 * are kept apart and used only when no file matches every group. The walk stops at a file-count
 * cap, a time budget or coroutine cancellation.
 */
package com.meldator.anan.agent

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ensureActive

object LocalFileSearcher {
    /**
     * Counts regular files, not directories. It is checked once per directory, so the last
     * directory read can push the total past this value.
     */
    private const val MAX_VISITED_FILES = 250_000
    private const val MAX_RESULTS = 30
    private val MAX_DURATION = 15.seconds
    private val PRIORITY_DIRECTORY_NAMES = listOf(
        "Download",
        "Documents",
        "DCIM",
        "Pictures",
        "Movies",
        "Music",
    )

    internal suspend fun search(context: Context, query: String): LocalFileSearchResult {
        return searchRoots(storageRoots(context), query)
    }

    internal suspend fun searchRoots(roots: List<File>, query: String): LocalFileSearchResult {
        val plan = LocalFileQueryInterpreter.interpret(query)
        // A plan with no topics, no extensions and no recent-files request has nothing to select
        // by, so no storage is read.
        if (plan.topicGroups.isEmpty() && plan.extensions.isEmpty() && !plan.listRecentFiles) {
            return LocalFileSearchResult(emptyList(), 0, false, plan)
        }
        val pending = ArrayDeque<File>()
        roots.filter { it.exists() && it.canRead() }.forEach { pending.addLast(it) }
        val visitedDirectories = HashSet<String>()
        val strictScored = arrayListOf<Pair<LocalFileMatch, Int>>()
        val relaxedScored = arrayListOf<Pair<LocalFileMatch, Int>>()
        var visited = 0
        var limitReached = false
        val deadlineNanos = System.nanoTime() + MAX_DURATION.inWholeNanoseconds

        while (pending.isNotEmpty()) {
            coroutineContext.ensureActive()
            if (visited >= MAX_VISITED_FILES || System.nanoTime() >= deadlineNanos) {
                limitReached = true
                break
            }
            val directory = pending.removeFirst()
            // Priority folders are queued as roots and are also children of their volume. This
            // path set makes the second encounter a no-op, so such a folder is scanned only once.
            if (!visitedDirectories.add(directory.absolutePath) || shouldSkipDirectory(directory)) continue
            val children = runCatching { directory.listFiles() }.getOrNull() ?: continue
            for (child in children) {
                if (child.isDirectory) {
                    // Roots go to the back of the queue and subdirectories to the front, so each
                    // root's subtree is finished before the next root starts.
                    if (!shouldSkipDirectory(child)) pending.addFirst(child)
                    continue
                }
                if (!child.isFile) continue
                // Every regular file counts toward the cap, even one the filters below then
                // reject.
                visited += 1
                // The whole lowercased path is matched, so a topic token found in a parent folder
                // name also counts as a hit.
                val path = child.absolutePath.lowercase(Locale.getDefault())
                if (plan.extensions.isNotEmpty() && child.extension.lowercase() !in plan.extensions) continue
                if (plan.modifiedAfterMillis != null && child.lastModified() < plan.modifiedAfterMillis) continue
                // Counts topic groups that have at least one token in the path. With groups [a,b]
                // and [c], the path "/x/b/c.txt" scores 2.
                val topicHits = plan.topicGroups.count { group ->
                    group.any { token -> path.contains(token) }
                }
                val match = LocalFileMatch(
                    name = child.name,
                    absolutePath = child.absolutePath,
                    sizeBytes = child.length(),
                    lastModified = child.lastModified(),
                )
                val firstTopic = plan.topicGroups.firstOrNull()?.firstOrNull()
                // Matched topic groups weigh most; an extension filter and a hit on the first topic add a bonus.
                val score = topicHits * 100 +
                    (if (plan.extensions.isNotEmpty()) 40 else 0) +
                    (if (firstTopic != null && path.contains(firstTopic)) 25 else 0)
                // A plan without topic groups, such as extension-only or recent-files, sends every
                // file that passed the filters to the strict list.
                if (plan.topicGroups.isEmpty() || topicHits == plan.topicGroups.size) {
                    strictScored += match to score
                } else if (topicHits > 0) {
                    relaxedScored += match to score
                }
            }
        }
        // Partial topic matches are only used when nothing matched every topic group.
        val usedRelaxedFallback = strictScored.isEmpty() && relaxedScored.isNotEmpty()
        val scored = if (usedRelaxedFallback) relaxedScored else strictScored
        val sortedScored = when {
            // A size sort outranks a recency sort, and both ignore the score.
            plan.sortBySize -> scored.sortedByDescending { (match, _) -> match.sizeBytes }
            plan.listRecentFiles -> scored.sortedByDescending { (match, _) -> match.lastModified }
            else -> scored.sortedWith(
                compareByDescending<Pair<LocalFileMatch, Int>> { it.second }
                    .thenByDescending { it.first.lastModified }
            )
        }
        val defaultLimit = if (plan.listRecentFiles) 10 else MAX_RESULTS
        // An explicit limit is clamped to 1..30, so a requested 0 returns 1 file and 100 returns
        // 30.
        val resultLimit = plan.requestedLimit?.coerceIn(1, MAX_RESULTS) ?: defaultLimit
        val matches = sortedScored.take(resultLimit).map { it.first }
        // limitReached is also set when more files matched than were returned, so callers see the list
        // as incomplete.
        if (scored.size > resultLimit) limitReached = true
        return LocalFileSearchResult(
            matches,
            visited,
            limitReached,
            plan,
            usedRelaxedMatching = usedRelaxedFallback,
        )
    }

    private fun storageRoots(context: Context): List<File> {
        // A linked set keeps the primary external directory first and drops volumes that resolve
        // to an equal File.
        val results = linkedSetOf<File>()
        results.add(Environment.getExternalStorageDirectory())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val manager = context.getSystemService(StorageManager::class.java)!!
            manager.storageVolumes.forEach { volume ->
                volume.directory?.let(results::add)
            }
        } else {
            context.getExternalFilesDirs(null).filterNotNull().forEach { dir ->
                val path = dir.absolutePath
                val marker = path.indexOf("/Android/data/")
                // On older releases, the volume root is recovered by cutting the app-specific
                // path. For example, "/storage/sdcard1/Android/data/pkg/files" becomes
                // "/storage/sdcard1". Requiring marker > 0 ignores paths that begin with the
                // marker.
                if (marker > 0) results += File(path.substring(0, marker))
            }
        }
        return prioritizedStorageRoots(results.toList())
    }

    internal fun prioritizedStorageRoots(volumes: List<File>): List<File> {
        // For each volume, its readable priority folders are listed before the volume itself, so
        // they are searched first.
        val scanRoots = buildList {
            volumes.forEach { volume ->
                PRIORITY_DIRECTORY_NAMES.forEach { name ->
                    val directory = File(volume, name)
                    if (directory.exists() && directory.canRead()) add(directory)
                }
                if (volume.exists() && volume.canRead()) add(volume)
            }
        }
        // Keeps the first occurrence of each path, which preserves the priority order.
        return scanRoots.distinctBy { it.absolutePath }
    }

    /**
     * Path tests exclude app-private data and obb trees at any depth. Cache and trash folders are
     * excluded by their own name alone, in any letter case.
     */
    private fun shouldSkipDirectory(directory: File): Boolean {
        val normalizedPath = directory.absolutePath.replace('\\', '/').lowercase()
        val name = directory.name
        return normalizedPath.endsWith("/android/data") ||
            normalizedPath.contains("/android/data/") ||
            normalizedPath.endsWith("/android/obb") ||
            normalizedPath.contains("/android/obb/") ||
            name.equals(".thumbnails", ignoreCase = true) ||
            name.equals(".trash", ignoreCase = true) ||
            name.equals(".globalTrash", ignoreCase = true) ||
            name.equals(".recycle", ignoreCase = true) ||
            name.equals(".recyclebin", ignoreCase = true) ||
            name.equals("cache", ignoreCase = true)
    }
}
