package com.meldator.anan.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.meldator.anan.agent.AgentObservation
import com.meldator.anan.agent.AgentToolCatalog
import com.meldator.anan.model.ModelManager
import com.meldator.anan.model.OpenAiCompatibleClient
import com.meldator.anan.ui.model.UserPreferencesStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ChatUiState())

    private var generationJob: Job? = null

    private var watchdogJob: Job? = null

    private val userPreferencesStore: UserPreferencesStore = UserPreferencesStore(application)

    private val externalModelClient: OpenAiCompatibleClient = OpenAiCompatibleClient()

    // Message id -> (generation start time, input text), used to record usage once a reply completes.
    private val generationUsageSeeds = mutableMapOf<Long, Pair<Long, String>>()

    private fun appendExternalThinkingToken(messageId: Long, token: String, enableThinking: Boolean) {
        // Thinking tokens are dropped entirely when thinking is disabled.
        if (!enableThinking || token.isEmpty()) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        message.copy(
                            thinkingContent = stripEmoji(message.thinkingContent + token),
                        )
                    } else {
                        message
                    }
                },
            )
        }
    }

    private fun appendExternalContentToken(messageId: Long, token: String) {
        if (token.isEmpty()) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        // Builds on rawContent, not content, so each token extends the unparsed
                        // stream.
                        val content = stripEmoji(message.rawContent + token)
                        message.copy(content = content, rawContent = content)
                    } else {
                        message
                    }
                },
            )
        }
    }

    private fun finalizeExternalMessage(messageId: Long, fullResponse: String, enableThinking: Boolean) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        // Only the displayed content has references sanitized; rawContent keeps
                        // the cleaned model output.
                        val content = sanitizeRagReferences(cleanResponse, message.ragSourceCount)
                        message.copy(
                            content = content,
                            rawContent = cleanResponse,
                            thinkingContent = if (enableThinking) message.thinkingContent else "",
                            isStreaming = false,
                        )
                    } else {
                        message
                    }
                },
            )
        }
        // Runs after the state update, so the thinking text read here is what was kept; with
        // thinking disabled it was just cleared and only the response is recorded.
        recordGenerationUsage(
            messageId = messageId,
            output = (_uiState.value.messages.firstOrNull { it.id == messageId }?.thinkingContent.orEmpty()) + cleanResponse,
        )
        syncCurrentConversation()
    }

    private fun appendToken(messageId: Long, token: String, enableThinking: Boolean) {
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        val content = stripEmoji(message.rawContent + token)
                        // The prefix is never stored in rawContent, so it is prepended again on
                        // every parse instead of building up with each token.
                        val parsed = parseThinkingContent(
                            generationPrefix(enableThinking) + content,
                        )
                        message.copy(
                            content = parsed.second,
                            thinkingContent = if (enableThinking) parsed.first else "",
                            rawContent = content,
                        )
                    } else message
                }
            )
        }
    }

    private fun finalizeMessage(messageId: Long, fullResponse: String, enableThinking: Boolean) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        val parsed = parseThinkingContent(
                            generationPrefix(enableThinking) + cleanResponse,
                        )
                        // Thinking never closed with an answer: show a notice instead of the raw reasoning.
                        val finalText = when {
                            parsed.second.isNotBlank() -> parsed.second
                            // Thinking was produced but no answer followed it.
                            enableThinking && parsed.first.isNotBlank() ->
                                "思考没有及时收束，已停止显示内部过程，请重试这个问题。"
                            else -> cleanResponse
                        }
                        message.copy(
                            content = sanitizeRagReferences(finalText, message.ragSourceCount),
                            thinkingContent = if (enableThinking) parsed.first else "",
                            rawContent = cleanResponse,
                            isStreaming = false,
                        )
                    } else {
                        message
                    }
                },
            )
        }
        recordGenerationUsage(messageId, cleanResponse)
        syncCurrentConversation()
    }

    private fun recordGenerationUsage(messageId: Long, output: String) {
        // Removing the seed makes usage record at most once per message; a missing seed, such as
        // after stopGeneration cleared them, records nothing.
        val seed = generationUsageSeeds.remove(messageId) ?: return
        userPreferencesStore.recordChatUsage(
            inputText = seed.second,
            outputText = output,
            durationMs = System.currentTimeMillis() - seed.first,
        )
        refreshUserPreferences()
    }

    // Splits text into (thinking, visible content) around <think>...</think>; an unclosed tag counts as thinking to the end.
    private fun parseThinkingContent(text: String): Pair<String, String> {
        val tagStart = "<think>"
        val tagEnd = "</think>"
        val startIndex = text.indexOf(tagStart)
        val endIndex = text.indexOf(tagEnd)

        return when {
            // Uses the first occurrence of each tag. Example: "a<think>x</think>b" gives ("x",
            // "ab").
            startIndex >= 0 && endIndex >= 0 -> {
                val thinking = text.substring(startIndex + tagStart.length, endIndex).trim()
                val content = (text.substring(0, startIndex) + text.substring(endIndex + tagEnd.length)).trim()
                thinking to content
            }
            // "a<think>xy" gives ("xy", "a") while the closing tag has not streamed yet.
            startIndex >= 0 -> {
                val thinking = text.substring(startIndex + tagStart.length).trim()
                val content = text.substring(0, startIndex).trim()
                thinking to content
            }
            else -> "" to text
        }
    }

    // Drops source references outside 1..sourceCount; with a single source, every reference is normalised to it.
    private fun sanitizeRagReferences(text: String, sourceCount: Int): String {
        if (sourceCount <= 0) return text
        // With sourceCount = 2, "[资料3]" is removed and "[资料 2]" is kept unchanged.
        val userFacing = Regex("""\[资料\s*(\d+)]""").replace(text) { match ->
            val sourceNumber = match.groupValues[1].toIntOrNull()
            if (sourceNumber == null || sourceNumber !in 1..sourceCount) "" else match.value
        }
        if (sourceCount != 1) return userFacing
        // Also matches unbracketed mentions and Chinese numerals, so "资料三" and "[资料 1]" become
        // "资料1" and "[资料1]".
        return Regex("""资料\s*(?:[一二三四五六七八九十百]+|\d+)""").replace(userFacing, "资料1")
    }

    // Removes emoji and symbol code points, variation selectors, zero-width joiners and keycap marks.
    private fun stripEmoji(text: String): String {
        return buildString(text.length) {
            var index = 0
            while (index < text.length) {
                // Reads whole code points so a surrogate pair such as U+1F600 is tested as one
                // character.
                val codePoint = text.codePointAt(index)
                val isEmoji = codePoint in 0x1F000..0x1FAFF ||
                    codePoint in 0x2600..0x27BF ||
                    codePoint in 0x2300..0x23FF ||
                    codePoint in 0x2B00..0x2BFF ||
                    codePoint in 0xFE00..0xFE0F ||
                    codePoint == 0x200D ||
                    codePoint == 0x20E3
                if (!isEmoji) {
                    appendCodePoint(codePoint)
                }
                // Advances by 2 for supplementary code points and by 1 otherwise.
                index += Character.charCount(codePoint)
            }
        }
    }
    /**
     * No isStreaming check here, so any message with this id is overwritten and marked finished.
     */
    private fun updateAssistantMessage(messageId: Long, content: String, thinking: String) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId) message.copy(content = content, thinkingContent = thinking, isStreaming = false)
                else message
            })
        }
        syncCurrentConversation()
    }

    fun stopGeneration() {
        // State is cleared before the engines are cancelled; later tokens then fail the
        // isStreaming check.
        _uiState.update { state ->
            state.copy(
                isGenerating = false,
                messages = state.messages.mapNotNull { message ->
                    if (!message.isStreaming) {
                        message
                    } else if (message.content.isBlank() && message.thinkingContent.isBlank() && message.rawContent.isBlank()) {
                        null
                    } else {
                        message.copy(isStreaming = false)
                    }
                },
                activeAgentStage = null,
                activeAgentAction = null,
                activeAgentSteps = emptyList(),
            )
        }
        syncCurrentConversation()
        ModelManager.llamaModel.stopGeneration()
        externalModelClient.cancel()
        generationJob?.cancel()
        watchdogJob?.cancel()
        // Any finalize still arriving for a stopped reply finds no seed, so stopped replies never
        // count toward usage.
        generationUsageSeeds.clear()
    }

    /**
     * Moves the pending action and its steps to active, and adds a confirmation step.
     */
    fun beginAgentActionExecution() {
        _uiState.update { state ->
            state.copy(
                pendingAgentAction = null,
                activeAgentAction = state.pendingAgentAction,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = state.pendingAgentSteps + "用户已确认，正在执行",
            )
        }
    }

    fun finishAgentAction(message: String, success: Boolean = true) {
        // The action is read before the state update, and it decides below whether the agent loop
        // continues.
        val action = _uiState.value.activeAgentAction
        _uiState.update { state ->
            state.copy(
                messages = state.messages + UiMessage(
                    role = "assistant",
                    content = message,
                    steps = state.activeAgentSteps + "系统已返回执行结果",
                ),
                pendingAgentAction = null,
                pendingAgentExecution = null,
            )
        }
        syncCurrentConversation()
        // The observation is fed back only while an agent run is in progress. Otherwise the active
        // agent state is cleared here.
        if (action != null && _uiState.value.agentRunState != null) {
            continueAgentLoop(
                AgentObservation(
                    toolName = AgentToolCatalog.toolNameFor(action),
                    success = success,
                    summary = message,
                    error = if (success) null else message,
                ),
            )
        } else {
            _uiState.update {
                it.copy(
                    activeAgentAction = null,
                    activeAgentStage = null,
                    activeAgentSteps = emptyList(),
                )
            }
        }
    }

    fun cancelAgentAction() {
        // Without a pending action this does nothing, so no cancellation message is added.
        if (_uiState.value.pendingAgentAction == null) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages + UiMessage(
                    role = "assistant",
                    content = "好的，已经取消这项操作。",
                ),
                pendingAgentAction = null,
                activeAgentAction = null,
                activeAgentStage = null,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = emptyList(),
            )
        }
        syncCurrentConversation()
    }
}
