/*
 * Turns a reasoning strength into a planning token budget and clamps other requested budgets to
 * 50–200.
 */
package com.meldator.anan.agent

object AgentPlanningBudget {
    const val MIN_TOKENS = 50
    const val MAX_TOKENS = 200

    private val tokensByReasoningStrength = intArrayOf(50, 80, 120, 160, 200)

    fun forReasoningStrength(reasoningStrength: Int): Int {
        // Strength 9 coerces to index 4, giving 200.
        return tokensByReasoningStrength[reasoningStrength.coerceIn(0, 4)]
    }

    fun clamp(requestedTokens: Int): Int {
        return requestedTokens.coerceIn(MIN_TOKENS, MAX_TOKENS)
    }
}
