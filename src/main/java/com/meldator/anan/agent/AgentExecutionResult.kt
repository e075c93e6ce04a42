/*
 * Outcome of an agent action: launch flag plus user-facing message.
 */
package com.meldator.anan.agent

data class AgentExecutionResult(
    val launched: Boolean,
    val message: String,
)
