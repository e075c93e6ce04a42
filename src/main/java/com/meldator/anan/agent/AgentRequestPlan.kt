/*
 * Plan for one request: an optional action or clarification, its steps, and routing and
 * deep-planning flags.
 */
package com.meldator.anan.agent

data class AgentRequestPlan(
    val action: AgentAction? = null,
    val clarification: String? = null,
    val steps: List<String> = emptyList(),
    val needsModelRouting: Boolean = false,
    val likelyAction: Boolean = false,
    val useDeepPlanning: Boolean = false
)
