package com.meldator.anan.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.agent.AgentAction
import com.meldator.anan.agent.AgentLoopPolicy
import com.meldator.anan.agent.AgentModelRouter
import com.meldator.anan.agent.AgentObservation
import com.meldator.anan.agent.AgentPlanningBudget
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.AgentRouteDecision
import com.meldator.anan.agent.AgentRunState
import com.meldator.anan.agent.AgentToolCatalog
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ChatMessage
import com.meldator.anan.model.ModelManager
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProfileStore
import com.meldator.anan.model.OpenAiCompatibleClient
import java.io.IOException
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(ChatUiState())
    private var generationJob: Job? = null
    private val modelProfileStore: ModelProfileStore
    private val externalModelClient: OpenAiCompatibleClient

    private fun buildAgentPlanSummary(
        profile: ModelProfile,
        input: String,
        reasoningStrength: Int,
        firstAction: AgentAction? = null
    ): String {
        val budget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
        // Any planning failure becomes an empty string, which the usefulness check below replaces
        // with the fallback plan.
        val generated = runCatching {
            if (profile.isLocal) {
                AgentModelRouter.planSummary(ModelManager.llamaModel, input, budget)
            } else {
                AgentModelRouter.visiblePlan(
                    externalModelClient.completeChat(
                        profile = profile,
                        apiKey = modelProfileStore.apiKey(profile.id),
                        messages = listOf(
                            ChatMessage("system", "你是 Anan 的任务规划器。先分析目标、依赖关系和真实工具结果，最后只输出不超过四步的简洁行动摘要。不要声称已经执行。"),
                            ChatMessage("user", input)
                        ),
                        maxTokens = budget,
                        temperature = 0.2f,
                        enableThinking = true,
                        reasoningEffort = reasoningEffort()
                    )
                )
            }
        }.onFailure {
            Log.w("ChatViewModel", "Agent planning failed; continuing without plan", it)
        }.getOrDefault("")
        return generated.takeIf(AgentModelRouter::isUsefulPlanSummary)
            ?: AgentRequestPlanner.fallbackPlanSummary(input, firstAction)
    }

    /**
     * Routes through native tool calls when the profile supports them and falls back
     * to the JSON decision protocol when the native request fails.
     */
    @Throws(IOException::class, JSONException::class)
    private fun routeExternalAgentDecision(
        profile: ModelProfile,
        routingInput: String,
        likelyAction: Boolean,
        continuation: Boolean = false,
        maxTokens: Int = AgentPlanningBudget.forReasoningStrength(2)
    ): AgentRouteDecision {
        val planningBudget = AgentPlanningBudget.clamp(maxTokens)
        // Returns before the API key lookup, so DISABLED profiles never touch the key store.
        if (profile.agentMode == AgentCompatibilityMode.DISABLED) return AgentRouteDecision.NoTool
        val apiKey = modelProfileStore.apiKey(profile.id)
        if (profile.agentMode == AgentCompatibilityMode.OPENAI_TOOLS) {
            var nativeRequestFailed = false
            // A second attempt, with a colloquial-request hint added, is made only for likely
            // actions. Otherwise one reply decides.
            val attempts = if (likelyAction) 2 else 1
            repeat(attempts) { attempt ->
                val input = if (attempt == 0) {
                    routingInput
                } else {
                    "$routingInput\n\n这是口语化操作请求。请选择函数；缺少信息时调用 clarify。"
                }
                val response = runCatching {
                    externalModelClient.completeToolCall(
                        profile = profile,
                        apiKey = apiKey,
                        messages = listOf(
                            ChatMessage(
                                "system",
                                AgentToolCatalog.nativeToolsSystemPrompt(LocalDateTime.now())
                            ),
                            ChatMessage("user", input)
                        ),
                        toolsJson = AgentToolCatalog.openAiToolsJson(),
                        maxTokens = planningBudget
                    )
                }.onFailure {
                    nativeRequestFailed = true
                    Log.w("ChatViewModel", "Native tool call failed; trying Anan JSON compatibility", it)
                }.getOrNull()
                response?.let { call ->
                    val native = call.toolCall?.let {
                        AgentToolCatalog.parseNativeToolCall(it.name, it.arguments)
                    }
                    // A parsed NoTool does not end the attempt. The reply text is still checked
                    // below for a clarifying question or a continuation answer.
                    if (native != null && native !is AgentRouteDecision.NoTool) return native
                    // For a likely action, a reply ending in a question mark counts as a
                    // clarifying question, capped at 240 characters.
                    if (likelyAction && call.content.trim().endsWithAnyQuestionMark()) {
                        return AgentRouteDecision.Clarify(call.content.trim().take(240))
                    }
                    // During a continuation a plain-text reply is taken as the final answer,
                    // capped at 1,000 characters. Outside a continuation, such text leads to a
                    // retry or NoTool.
                    if (continuation && call.content.isNotBlank()) {
                        return AgentRouteDecision.Final(call.content.trim().take(1_000))
                    }
                }
            }
            // Reaching here without any native exception means the model answered but chose no
            // usable tool, so NoTool is returned and the JSON protocol is not tried. The JSON path
            // below runs only when at least one native attempt threw, or when the mode is not
            // OPENAI_TOOLS.
            if (!nativeRequestFailed) return AgentRouteDecision.NoTool
        }

        val attempts = if (likelyAction) 2 else 1
        repeat(attempts) { attempt ->
            val input = if (attempt == 0) {
                routingInput
            } else {
                "$routingInput\n\n请重新检查：这很可能是口语化操作请求。缺少参数时返回 clarify，不要轻易返回 none。"
            }
            // This call is not wrapped, so IOException and JSONException reach the caller as
            // declared.
            val response = externalModelClient.completeChat(
                profile = profile,
                apiKey = apiKey,
                messages = listOf(
                    ChatMessage("system", AgentToolCatalog.systemPrompt(LocalDateTime.now())),
                    ChatMessage("user", input)
                ),
                maxTokens = planningBudget,
                temperature = 0f,
                enableThinking = false,
                reasoningEffort = reasoningEffort()
            )
            val decision = AgentToolCatalog.parseModelDecision(response)
            // Only a NoTool reply triggers the retry. Any other decision is returned at once.
            if (decision !is AgentRouteDecision.NoTool) return decision
        }
        return AgentRouteDecision.NoTool
    }

    private fun continueAgentLoop(observation: AgentObservation) {
        // With no active run there is nothing to continue. Only the pending clarification and
        // completed steps are cleared.
        val currentRun = _uiState.value.agentRunState ?: run {
            _uiState.update { it.copy(pendingAgentClarification = null, completedAgentSteps = emptyList()) }
            return
        }
        val updatedRun = currentRun.copy(observations = currentRun.observations + observation)
        _uiState.update {
            it.copy(
                pendingAgentClarification = null,
                agentRunState = updatedRun,
                completedAgentSteps = emptyList()
            )
        }

        // The order matters: silent completion, then an explicit completion message, then the
        // round limit, then a grounded next action, and only then a model call. A completing
        // observation on the last round therefore finishes normally instead of reporting the step
        // limit.
        if (AgentLoopPolicy.shouldCompleteAfterObservation(updatedRun)) {
            finishAgentLoopSilently()
            return
        }
        AgentLoopPolicy.completionMessage(updatedRun)?.let {
            finishAgentLoop(it, "根据真实工具结果确认任务完成")
            return
        }
        if (updatedRun.round >= updatedRun.maxRounds) {
            finishAgentLoop(
                "${observation.summary}\n\n已达到当前推理强度允许的 ${updatedRun.maxRounds} 步上限，任务在此停止。",
                "达到 Agent 最大执行步数"
            )
            return
        }
        AgentLoopPolicy.groundedNextAction(updatedRun)?.let {
            scheduleAgentNextAction(updatedRun, it)
            return
        }

        _uiState.update { it.copy(isGenerating = true, generationError = null) }
        // Model calls run on IO. The decision is applied back on Main.
        generationJob = viewModelScope.launch(Dispatchers.IO) {
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            val budget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
            val input = AgentLoopPolicy.continuationInput(updatedRun)
            // Reflection plans one strength level lower. For example, strength 2 plans with the
            // strength-1 budget, and strength 0 skips reflection entirely.
            val reflection = if (reasoningStrength > 0) {
                buildAgentPlanSummary(
                    profile = profile,
                    input = input,
                    reasoningStrength = (reasoningStrength - 1).coerceAtLeast(0)
                )
            } else {
                ""
            }
            val routingInput = if (reflection.isBlank()) {
                input
            } else {
                "$input\n\n本轮检查摘要：$reflection"
            }
            val decision = runCatching {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        modelEngine = ModelManager.llamaModel,
                        userInput = routingInput,
                        maxTokens = budget,
                        preferNativeTools = true
                    )
                } else {
                    routeExternalAgentDecision(
                        profile,
                        routingInput,
                        likelyAction = true,
                        continuation = true,
                        maxTokens = budget
                    )
                }
            }.onFailure {
                Log.w("ChatViewModel", "Agent continuation failed", it)
            }.getOrDefault(AgentRouteDecision.NoTool)
            withContext(Dispatchers.Main) {
                applyAgentDecision(
                    decision = decision,
                    runState = updatedRun,
                    reflection = reflection,
                    observation = observation,
                    decisionInput = routingInput
                )
            }
        }
    }

    private fun scheduleAgentNextAction(
        runState: AgentRunState,
        action: AgentAction,
        reflection: String = ""
    ) {
        val signature = AgentToolCatalog.signatureFor(action)
        // A rejected signature ends the whole loop instead of skipping the action.
        if (!AgentLoopPolicy.maySchedule(signature, runState.callSignatures)) {
            finishAgentLoop(
                "检测到相同工具和参数已重复两次。为避免循环，Anan 已停止继续执行。",
                "重复工具调用保护已触发"
            )
            return
        }
        _uiState.update {
            it.copy(
                pendingAgentAction = action,
                agentPlanSteps = buildList {
                    add("检查上一工具的真实执行结果")
                    add(
                        AgentRequestPlanner.visibleThoughtStep(
                            AgentRequestPlanner.visibleIntentThought(
                                request = runState.goal,
                                firstAction = action,
                                observedThought = reflection
                            )
                        )
                    )
                    addAll(AgentRequestPlanner.stepsFor(action))
                },
                agentRunState = runState.copy(
                    round = runState.round + 1,
                    callSignatures = runState.callSignatures + signature
                )
            )
        }
        // Persists the new pending action and run state with the conversation.
        syncCurrentConversation()
    }

    companion object
}
