package com.meldator.anan.agent

data class AgentObservation(
    val toolName: String,
    val success: Boolean,
    val summary: String,
    val evidence: String? = null,
    val error: String? = null
) {
    /**
     * Summary and error keep at most 500 chars and evidence at most 2,500; null or blank evidence and
     * error are left out.
     */
    fun compactText(): String = buildString {
        append("tool=").append(toolName)
        append("; success=").append(success)
        append("; summary=").append(summary.take(500))
        if (!evidence.isNullOrBlank()) {
            append("; data=").append(evidence.take(2_500))
        }
        if (!error.isNullOrBlank()) {
            append("; error=").append(error.take(500))
        }
    }
}
