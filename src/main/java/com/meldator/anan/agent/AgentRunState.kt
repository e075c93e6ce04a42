/*
 * Snapshot of an agent run: goal, current round against its limit, plan summary, observations and
 * call signatures.
 */
package com.meldator.anan.agent

data class AgentRunState(
    val goal: String,
    val round: Int,
    val maxRounds: Int,
    val planSummary: String = "",
    val observations: List<AgentObservation> = emptyList(),
    val callSignatures: List<String> = emptyList()
)
