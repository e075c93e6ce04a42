package com.meldator.anan.ui.chat

import com.meldator.anan.agent.AgentLoopPolicy
import com.meldator.anan.agent.AgentObservation
import com.meldator.anan.agent.AgentRouteDecision
import com.meldator.anan.agent.AgentRunState
import kotlinx.coroutines.flow.update

private class ContinueAgentLoopDispatch(
    private val viewModel: ChatViewModel,
    private val decision: AgentRouteDecision,
    private val updatedRun: AgentRunState,
    private val reflection: String,
    private val observation: AgentObservation,
    private val decisionInput: String
) : Runnable {
    override fun run() {
        // Cleared before branching, so every decision leaves the generating state even when the
        // loop continues.
        viewModel._uiState.update { it.copy(isGenerating = false) }
        when (decision) {
            is AgentRouteDecision.Action -> viewModel.scheduleAgentNextAction(updatedRun, decision.action, reflection)
            is AgentRouteDecision.Clarify -> {
                // An internal completion question is never shown; it ends the loop without a
                // visible question.
                if (AgentLoopPolicy.isInternalCompletionQuestion(decision.question)) viewModel.finishAgentLoopSilently()
                else {
                    viewModel._uiState.update {
                        // Run is detached and the input kept (capped at 1000 chars) so a user
                        // reply can resume.
                        it.copy(messages = it.messages + UiMessage(role = "assistant", content = decision.question,
                            actionEvents = listOf("检查工具结果", "等待用户补充后继续")),
                            activeAgentRun = null,
                            agentContinuationInput = decisionInput.take(1000))
                    }
                    viewModel.syncCurrentConversation()
                }
            }
            is AgentRouteDecision.Final -> viewModel.finishAgentLoop(decision.answer, "模型检查结果后确认任务完成")
            AgentRouteDecision.NoTool ->
                viewModel.finishAgentLoop("${observation.summary}\n\n没有发现需要继续执行的步骤。", "检查结果后结束任务")
        }
    }
}
