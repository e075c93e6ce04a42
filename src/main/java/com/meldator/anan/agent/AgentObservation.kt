/*
 * Records the outcome of one tool call and flattens it into a single length-capped text line.
 */
package com.meldator.anan.agent

data class AgentObservation(
    val tool: String,
    val success: Boolean,
    val summary: String,
    val data: String? = null,
    val error: String? = null
) {
    fun compactText(): String = buildString {
        append("tool=").append(tool)
        append("; success=").append(success)
        append("; summary=").append(summary.take(500))
        if (!data.isNullOrBlank()) {
            // Data gets the largest cap, 2,500 characters; a null or blank data or error field is
            // omitted entirely.
            append("; data=").append(data.take(2_500))
        }
        if (!error.isNullOrBlank()) {
            append("; error=").append(error.take(500))
        }
    }
}
