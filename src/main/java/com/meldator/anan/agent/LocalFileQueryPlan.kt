/*
 * Immutable search criteria: topic word groups, extensions, optional modification cutoff, sorting
 * and recent-listing flags, optional limit, plus a summary string.
 */
package com.meldator.anan.agent

internal data class LocalFileQueryPlan(
    val originalQuery: String,
    val topicGroups: List<List<String>>,
    val extensions: Set<String>,
    val modifiedAfterMillis: Long?,
    val sortBySize: Boolean,
    val listRecentFiles: Boolean,
    val requestedLimit: Int?,
    val summary: String,
)
