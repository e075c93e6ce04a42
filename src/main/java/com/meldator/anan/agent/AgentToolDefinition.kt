/*
 * Describes one tool by name, description, argument slot names and risk category.
 */
package com.meldator.anan.agent

data class AgentToolDefinition(
    val name: String,
    val description: String,
    val argumentSlots: List<String>,
    val risk: AgentToolRisk
)
