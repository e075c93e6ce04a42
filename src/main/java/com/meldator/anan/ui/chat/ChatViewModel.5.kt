package com.meldator.anan.ui.chat

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.model.ModelManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ChatUiState())
    /**
     * Keyed by the placeholder message id; holds the send time in milliseconds and the trimmed
     * question for that reply.
     */
    private val generationUsageSeeds = mutableMapOf<Long, Pair<Long, String>>()

    fun deleteKnowledgeFolder(folderId: String) {
        viewModelScope.launch {
            ragRepository.deleteFolder(folderId)
            refreshKnowledgeState()
        }
    }

    fun importKnowledgeDocuments(folderId: String, uris: List<Uri>) {
        // Blank selections are ignored, and only one import runs at a time.
        if (uris.isEmpty() || _uiState.value.isRagIndexing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRagIndexing = true, errorMessage = null) }
            try {
                // The callback refreshes knowledge state while the import is still running.
                ragRepository.importDocuments(folderId, uris) { refreshKnowledgeState() }
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = error.message ?: "文档索引失败") }
            }
            // Runs after success or failure, so the indexing flag is always cleared.
            refreshKnowledgeState()
            _uiState.update { it.copy(isRagIndexing = false) }
        }
    }

    fun deleteKnowledgeDocument(documentId: String) {
        viewModelScope.launch {
            ragRepository.deleteDocument(documentId)
            refreshKnowledgeState()
        }
    }

    fun sendMessage(text: String) = sendMessageInternal(text, allowModelToolRouting = true)

    private fun sendMessageInternal(
        rawQuestion: String,
        allowModelToolRouting: Boolean,
        userMessageAlreadyAppended: Boolean = false
    ) {
        val question = rawQuestion.trim()
        if (question.isEmpty() || _uiState.value.isGenerating) return
        val beforeSend = _uiState.value
        if (beforeSend.chatMode == ChatMode.AGENT) {
            val pendingRequest = beforeSend.pendingAgentRequest
            // A pending agent request is joined with this reply so the planner sees the original
            // request plus the added detail together.
            val plannerInput = if (pendingRequest == null) question else "$pendingRequest\n用户补充：$question"
            val plan = AgentRequestPlanner.plan(plannerInput)
            if (plan.clarification != null) {
                appendAgentClarification(question, plan.clarification, plannerInput, plan.steps)
                return
            }
            val routedAction = plan.action
            if (routedAction != null) {
                // Without a ready model the routed action and its steps are stored as pending, and
                // only the user message is appended and saved.
                if (beforeSend.isActiveModelReady) {
                    queueGroundedAgentActionWithPlan(plannerInput, question, routedAction)
                } else {
                    _uiState.update {
                        it.copy(
                            messages = it.messages + UiMessage(role = "user", content = question),
                            pendingAgentAction = routedAction,
                            pendingAgentSteps = plan.steps,
                            errorMessage = null
                        )
                    }
                    syncCurrentConversation()
                }
                return
            }
            // Model routing runs only when the caller allows it, a model is ready and the planner
            // asks for it; otherwise agent mode falls through to a plain reply.
            if (allowModelToolRouting && beforeSend.isActiveModelReady && plan.needsModelRouting) {
                val modelInput = if (beforeSend.pendingAgentRequest != null && plannerInput != null) {
                    plannerInput
                } else {
                    buildContextualAgentInput(beforeSend.messages, question)
                }
                routeAgentToolWithModel(modelInput, question, plan.likelyAction, plan.useDeepPlanning)
                return
            }
        }
        // Returns without an error message when no model is ready.
        if (!beforeSend.isActiveModelReady) return
        if (beforeSend.chatMode == ChatMode.RAG && beforeSend.selectedRagFolderId == null) {
            _uiState.update { it.copy(errorMessage = "请先选择一个 RAG 知识库") }
            return
        }
        val showThinking = beforeSend.chatMode == ChatMode.DEEP_THINK || beforeSend.chatMode == ChatMode.RAG
        // Callers that already appended the user message pass true, so it is not added twice.
        val userMessage = if (userMessageAlreadyAppended) {
            null
        } else {
            UiMessage(role = "user", content = question)
        }
        val placeholder = UiMessage(
            role = "assistant",
            content = "",
            showThinking = showThinking,
            isStreaming = true,
            statusMessage = initialLoadingStatus(beforeSend.chatMode)
        )
        // Recorded before the placeholder is published, so the seed exists once generation starts.
        generationUsageSeeds[placeholder.id] = System.currentTimeMillis() to question
        _uiState.update { state ->
            state.copy(
                messages = state.messages + listOfNotNull(userMessage, placeholder),
                isGenerating = true
            )
        }
        syncCurrentConversation()
        generationJob = viewModelScope.launch {
            // Generates the reply from the state snapshot taken before this message was added.
            generateReply(beforeSend, userMessage, showThinking, this@ChatViewModel, question, placeholder)
        }
        watchdogJob = viewModelScope.launch {
            // Polls at 5-second intervals
            while (isActive) {
                // The first check happens 5 seconds after sending; the loop ends as soon as
                // generation finishes.
                delay(5_000)
                if (!_uiState.value.isGenerating) break
                // Stop if no token has arrived for 60s
                if (System.currentTimeMillis() - lastTokenTimeMs > 60_000L) {
                    Log.w("ChatViewModel", "Generation inactivity timeout (no token for 60s) - stopping")
                    // Stop native llama generation
                    ModelManager.llamaModel.stopGeneration()
                    // Stop cloud client
                    externalModelClient.cancel()
                    // Force-update the message
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.map {
                                // Only streaming messages change; partial text is kept, and the
                                // marker appears only when nothing arrived.
                                if (!it.isStreaming) it
                                else it.copy(
                                    content = it.content.ifEmpty { "[Generation timed out]" },
                                    isStreaming = false
                                )
                            },
                            isGenerating = false
                        )
                    }
                    syncCurrentConversation()
                    break
                }
            }
        }
    }
}
