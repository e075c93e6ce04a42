package com.meldator.anan.ui.chat

import com.meldator.anan.agent.AgentAction
import com.meldator.anan.agent.AgentLoopPolicy
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.AgentRunState
import kotlinx.coroutines.flow.update

/**
 * Commits an already chosen action in one state update: drops the planning placeholder message,
 * clears any earlier result, clarification and error, and starts a fresh run at round 1.
 */
internal fun ChatViewModel.commitGroundedAgentAction(
    routingInput: String,
    strength: Int,
    planSummary: String,
    signature: String,
    selectedAction: AgentAction,
    planningMessageId: Long,
    usedValidatedFallback: Boolean
) {
    _uiState.update { state ->
        state.copy(
            messages = state.messages.filterNot { it.id == planningMessageId },
            isLoading = false,
            agentAction = selectedAction,
            agentActionResult = null,
            agentRunState = AgentRunState(
                goal = routingInput.take(1_000),
                round = 1,
                maxRounds = AgentLoopPolicy.maxRounds(strength),
                planSummary = planSummary,
                actionSignatures = listOf(signature)
            ),
            agentClarification = null,
            agentTraceSteps = buildList {
                // The opening trace line says whether the action came from the validated fallback
                // or was confirmed directly.
                add(if (usedValidatedFallback) "轻量意图判断：采用已校验的 ${selectedAction.title}" else "轻量意图判断：已确认使用 ${selectedAction.title}")
                add(
                    AgentRequestPlanner.visibleThoughtStep(
                        AgentRequestPlanner.visibleIntentThought(
                            goal = routingInput,
                            action = selectedAction,
                            usedFallback = usedValidatedFallback,
                            planSummary = planSummary
                        )
                    )
                )
                addAll(AgentRequestPlanner.stepsFor(selectedAction))
            },
            agentError = null
        )
    }
    // Synced after the update so the stored conversation matches the committed action.
    syncCurrentConversation()
}
