/*
 * Closed set of routing outcomes: run an action, ask for clarification, answer directly, or use no
 * tool.
 */
package com.meldator.anan.agent

sealed interface AgentRouteDecision {
    data class Action(val action: AgentAction) : AgentRouteDecision
    data class Clarify(val question: String) : AgentRouteDecision
    data class Final(val answer: String) : AgentRouteDecision
    data object NoTool : AgentRouteDecision
}
