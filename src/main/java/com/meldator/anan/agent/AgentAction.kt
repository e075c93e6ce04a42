/*
 * Sealed base of agent actions, so a when over them can be exhaustive.
 */
package com.meldator.anan.agent

sealed interface AgentAction {
    val id: String
    val title: String
    val description: String
}
