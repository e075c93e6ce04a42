/*
 * Pairs matches with files visited, limit reached, the plan used, and relaxed matching, which
 * defaults false.
 */
package com.meldator.anan.agent

internal data class LocalFileSearchResult(
    val matches: List<LocalFileMatch>,
    val visitedFiles: Int,
    val reachedLimit: Boolean,
    val queryPlan: LocalFileQueryPlan,
    val usedRelaxedMatching: Boolean = false,
)
