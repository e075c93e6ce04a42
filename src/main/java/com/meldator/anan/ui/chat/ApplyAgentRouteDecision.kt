package com.meldator.anan.ui.chat

import com.meldator.anan.agent.AgentLoopPolicy
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.AgentRouteDecision
import com.meldator.anan.agent.AgentRunState
import com.meldator.anan.agent.AgentToolCatalog
import kotlinx.coroutines.flow.update

/**
 * Action starts a run, Clarify asks the user, and Final turns the planning message into the
 * answer. Any other decision either asks for clarification or resends the input as ordinary chat,
 * depending on likelyAction.
 */
internal fun ChatViewModel.applyAgentRouteDecision(
    decision: AgentRouteDecision,
    displayInput: String,
    routingInput: String,
    planningMessageId: Long,
    likelyAction: Boolean,
    planSummary: String,
    reasoningStrength: Int
) {
    // Loading is cleared before branching, so every path, including the resend, starts from a
    // non-loading state.
    _uiState.update { state ->
        state.copy(isLoading = false)
    }
    when (decision) {
        is AgentRouteDecision.Action -> {
            val action = decision.action
            val signature = AgentToolCatalog.signatureFor(action)
            _uiState.update { state ->
                state.copy(
                    messages = state.messages.filterNot { it.id == planningMessageId },
                    agentAction = action,
                    agentRunState = AgentRunState(
                        goal = routingInput.take(1_000),
                        round = 1,
                        maxRounds = AgentLoopPolicy.maxRounds(reasoningStrength),
                        planSummary = planSummary,
                        actionSignatures = listOf(signature)
                    ),
                    agentClarification = null,
                    agentTraceSteps = buildList {
                        add("轻量意图判断：已选择 ${action.title}")
                        add(
                            AgentRequestPlanner.visibleThoughtStep(
                                AgentRequestPlanner.visibleIntentThought(
                                    goal = routingInput,
                                    action = action,
                                    planSummary = planSummary
                                )
                            )
                        )
                        addAll(AgentRequestPlanner.stepsFor(action))
                    },
                    agentError = null
                )
            }
            syncCurrentConversation()
        }
        is AgentRouteDecision.Clarify -> appendAgentClarification(
            displayInput,
            decision.question,
            routingInput,
            listOf("模型辅助识别操作意图", "检查执行所需信息", "等待用户补充"),
            true,
            planningMessageId
        )
        is AgentRouteDecision.Final -> {
            // Unlike the other branches, Final keeps the planning message and rewrites it in place
            // as the answer. The run state is dropped.
            _uiState.update { state ->
                state.copy(
                    messages = state.messages.map { message ->
                        if (message.id == planningMessageId) {
                            message.copy(
                                content = decision.answer,
                                agentTraceSteps = listOf("完成 Agent 规划检查"),
                                isPlanning = false
                            )
                        } else {
                            message
                        }
                    },
                    agentRunState = null,
                    agentClarification = null
                )
            }
            syncCurrentConversation()
        }
        else -> {
            // The input looked like an action but no decision was reached, so the user is asked to
            // rephrase instead.
            if (likelyAction) {
                appendAgentClarification(
                    displayInput,
                    "我理解你想让我执行一个操作，但还不能确定具体工具或对象。请换一种说法，或补充要操作的内容、时间和目标。",
                    routingInput,
                    listOf("识别为口语化操作请求", "工具匹配置信度不足", "等待用户补充"),
                    true,
                    planningMessageId
                )
            } else {
                // The placeholder is removed before the resend so it does not linger beside the
                // new reply.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.filterNot { it.id == planningMessageId },
                        agentClarification = null
                    )
                }
                sendMessageInternal(displayInput, planRequest = false, actionRouting = true)
            }
        }
    }
}
