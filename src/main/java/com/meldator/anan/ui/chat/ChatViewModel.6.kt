package com.meldator.anan.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.agent.AgentAction
import com.meldator.anan.agent.AgentModelRouter
import com.meldator.anan.agent.AgentPlanningBudget
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.AgentRouteDecision
import com.meldator.anan.agent.AgentToolCatalog
import com.meldator.anan.agent.SearchLocalFilesAction
import com.meldator.anan.model.ModelManager
import com.meldator.anan.model.ModelProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "ChatViewModel"
    }

    private var generationJob: Job? = null

    private val _uiState = MutableStateFlow(ChatUiState())

    private fun queueGroundedAgentActionWithPlan(
        routingInput: String,
        displayInput: String,
        action: AgentAction
    ) {
        val planningMessageId = beginAgentPlanning(
            displayInput,
            "第 1 步：正在进行轻量意图判断…"
        )
        generationJob = viewModelScope.launch(Dispatchers.IO) {
            // Profile and reasoning strength are read once, so the whole plan uses the same
            // settings even if the user changes them mid-run.
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            val clarificationBudget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)

            val intentInput = buildString {
                appendLine("用户请求：$routingInput")
                appendLine("本地解析得到的候选操作：${action.title}")
                // The description is capped at 300 characters to keep this lightweight routing
                // prompt short.
                appendLine("候选参数已经通过本地安全校验：${action.description.take(300)}")
                append("请独立判断真实意图并输出一个严格工具调用。候选信息足够时不要追问。")
            }
            val modelDecision = try {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        ModelManager.llamaModel,
                        intentInput,
                        budget = clarificationBudget,
                        preferClarification = false
                    )
                } else {
                    routeExternalAgentDecision(
                        profile, intentInput, useTools = false, budget = clarificationBudget
                    )
                }
            } catch (error: Throwable) {
                Log.w(TAG, "Lightweight intent planning failed; using validated local candidate", error)
                AgentRouteDecision.NoTool
            }
            val modelAction = (modelDecision as? AgentRouteDecision.Action)?.action
            // File searches keep the locally validated candidate; otherwise a matching model action wins.
            val fallbackAction = if (
                modelAction != null &&
                AgentToolCatalog.toolNameFor(modelAction) == AgentToolCatalog.toolNameFor(action) &&
                action !is SearchLocalFilesAction
            ) {
                modelAction
            } else {
                action
            }
            // True whenever the model gave no action or picked a different tool than the local
            // candidate. A matching file search still counts as not a fallback, even though the
            // local candidate is the one executed.
            val usedFallback = !(
                modelDecision is AgentRouteDecision.Action &&
                    AgentToolCatalog.toolNameFor(modelDecision.action) ==
                    AgentToolCatalog.toolNameFor(action)
                )
            val compactPlan = AgentRequestPlanner.fallbackPlanSummary(routingInput, fallbackAction)
            updateLoadingStatus(planningMessageId, "第 2 步：意图已确认，正在准备执行操作…")
            val decisionSummary = AgentToolCatalog.signatureFor(fallbackAction)
            // The action runs on the main dispatcher, while model routing above stays on IO.
            withContext(Dispatchers.Main) {
                runPlannedAgentAction(
                    routingInput = routingInput,
                    reasoningStrength = reasoningStrength,
                    compactPlan = compactPlan,
                    decisionSummary = decisionSummary,
                    action = fallbackAction,
                    planningMessageId = planningMessageId,
                    usedFallback = usedFallback
                )
            }
        }
    }

    private fun routeAgentToolWithModel(
        routingInput: String,
        displayInput: String,
        likelyAction: Boolean,
        useDeepPlanning: Boolean
    ) {
        val planningMessageId = beginAgentPlanning(
            displayInput,
            if (useDeepPlanning) "第 1 步：正在理解目标并制定执行计划…"
            else "正在理解请求并匹配可用工具…"
        )

        generationJob = viewModelScope.launch(Dispatchers.IO) {
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            val planningBudget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
            // A planning pass only happens in deep mode with a strength above 0. Otherwise the
            // plan is empty and the raw routing input is sent unchanged.
            val compactPlan = if (useDeepPlanning && reasoningStrength > 0) {
                buildAgentPlanSummary(profile, routingInput, reasoningStrength, null)
            } else ""

            updateLoadingStatus(
                planningMessageId,
                if (compactPlan.isNotBlank()) "第 2 步：规划完成，正在匹配可用工具…"
                else "正在匹配可用工具…"
            )
            val plannedUserMessage = routingInput
            val decisionInput = if (compactPlan.isNotBlank()) {
                buildString {
                    appendLine(plannedUserMessage)
                    appendLine()
                    appendLine("内部规划摘要：$compactPlan")
                    append("请把下一步转换成一个严格工具调用；缺少信息时追问。")
                }
            } else {
                plannedUserMessage
            }

            val decision = try {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        ModelManager.llamaModel,
                        decisionInput,
                        budget = planningBudget,
                        preferClarification = likelyAction
                    )
                } else {
                    routeExternalAgentDecision(
                        profile,
                        decisionInput,
                        useTools = likelyAction,
                        budget = planningBudget
                    )
                }
            } catch (error: Throwable) {
                // A routing failure is turned into a null decision, which is passed on unchanged.
                Log.w(TAG, "Model tool routing failed; falling back to chat", error)
                null
            }

            withContext(Dispatchers.Main) {
                runRoutedAgentTool(
                    decision,
                    displayInput,
                    plannedUserMessage,
                    planningMessageId,
                    likelyAction,
                    compactPlan,
                    reasoningStrength
                )
            }
        }
    }
    /**
     * The user message and its streaming placeholder are appended in one update, so they always
     * stay adjacent. The placeholder's id is returned so later steps can update its status.
     */
    private fun beginAgentPlanning(displayInput: String, status: String): Long {
        val loadingMessage = UiMessage(
            role = "assistant",
            content = "",
            status = status,
            isStreaming = true
        )
        _uiState.update { currentState ->
            currentState.copy(
                messages = currentState.messages +
                    UiMessage(role = "user", content = displayInput) +
                    loadingMessage,
                isGenerating = true
            )
        }
        syncCurrentConversation()
        return loadingMessage.id
    }

    private fun initialLoadingStatus(mode: ChatMode): String = when (mode) {
        ChatMode.QUICK -> "正在生成回答…"
        ChatMode.DEEP_THINK -> "正在深入思考…"
        ChatMode.RAG -> "第 1 步：正在检索知识库…"
        ChatMode.AGENT -> "正在理解请求…"
    }

    private fun updateLoadingStatus(messageId: Long, status: String) {
        _uiState.update { currentState ->
            currentState.copy(
                messages = currentState.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        message.copy(status = status)
                    } else {
                        message
                    }
                }
            )
        }
    }

}
