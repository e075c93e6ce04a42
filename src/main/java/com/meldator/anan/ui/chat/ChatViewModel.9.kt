package com.meldator.anan.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ChatMessage
import com.meldator.anan.model.LlamaModel
import com.meldator.anan.model.ModelManager
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProfileStore
import com.meldator.anan.model.OpenAiCompatibleClient
import com.meldator.anan.ui.model.ResponseStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
        private const val QUICK_ANSWER_MAX_TOKENS = 640
    }

    private val _uiState = MutableStateFlow(ChatUiState())
    private var lastTokenTimeMs = 0L
    private val modelProfileStore = ModelProfileStore(application)
    private val externalModelClient = OpenAiCompatibleClient()

    private fun responseStyleInstruction(): String {
        return when (_uiState.value.userPreferences.responseStyle) {
            ResponseStyle.STRICT -> "回答风格：严谨。优先准确、可验证和明确结论，避免发散与无依据猜测。"
            ResponseStyle.BALANCED -> "回答风格：均衡。在准确、清晰和适度创造性之间保持平衡。"
            ResponseStyle.FREE -> "回答风格：自由。在保证事实安全的前提下，可以更有创意、更开放地表达。"
        }
    }

    private fun reasoningEffort(): String {
        return if (_uiState.value.userPreferences.reasoningStrength >= 4) "max" else "high"
    }

    private fun generationMaxTokens(
        local: Boolean,
        enableThinking: Boolean,
        hasThinkingBudget: Boolean,
    ): Int {
        // With thinking off, local and remote models share the same 1024 cap and strength is
        // ignored.
        if (!enableThinking) return 1024
        val strength = _uiState.value.userPreferences.reasoningStrength
        return if (local) {
            // Indexed by reasoningStrength, so strength must be 0..4 or this throws. For example,
            // strength 2 gives 1024, and strength 4 gives 1536.
            val base = intArrayOf(512, 768, 1024, 1280, 1536)[strength]
            // With a thinking budget the local cap is 1024. Strength 4 therefore drops from 1536
            // to 1024, while strengths 0..2 are unchanged.
            if (hasThinkingBudget) base.coerceAtMost(1024) else base
        } else {
            // Remote caps range from 1024 to 8192 and also need strength in 0..4.
            intArrayOf(1024, 2048, 4096, 6144, 8192)[strength]
        }
    }

    private suspend fun generateResponse(
        chatHistory: List<ChatMessage>,
        messageId: Long,
        enableThinking: Boolean,
        thinkingCharBudget: Int? = null,
    ) {
        val profile = _uiState.value.activeModelProfile
        // The local temperature depends on thinking and on whether a budget is set. The remote
        // temperature depends only on the chat mode.
        val baseTemp = if (profile.isLocal) {
            if (!enableThinking) 0.68f
            else if (thinkingCharBudget == null) 0.8f
            else 0.75f
        } else {
            when (_uiState.value.chatMode) {
                ChatMode.DEEP_THINK -> 0.8f
                ChatMode.RAG -> 0.75f
                else -> 0.68f
            }
        }
        val temperature = styledTemperature(baseTemp)
        val topP = 0.91f
        // Remote profiles return here, so topP is never sent to the external client.
        if (profile.isLocal.not()) {
            val maxTokens = generationMaxTokens(false, enableThinking, thinkingCharBudget != null)
            generateExternalResponse(
                profile = profile,
                chatHistory = chatHistory,
                messageId = messageId,
                temperature = temperature,
                maxTokens = maxTokens,
                enableThinking = enableThinking,
                reasoningEffort = reasoningEffort(),
            )
            return
        }

        withContext(Dispatchers.IO) {
            generateLocalResponse(
                chatHistory = chatHistory,
                enableThinking = enableThinking,
                thinkingCharBudget = thinkingCharBudget,
                temperature = temperature,
                topP = topP,
                messageId = messageId,
            )
        }
    }

    private suspend fun generateExternalResponse(
        profile: ModelProfile,
        chatHistory: List<ChatMessage>,
        messageId: Long,
        temperature: Float,
        maxTokens: Int,
        enableThinking: Boolean,
        reasoningEffort: String,
    ) {
        withContext(Dispatchers.IO) {
            runCatching {
                // Set before the request so the time since the last token counts from the request
                // start until the first token arrives.
                lastTokenTimeMs = System.currentTimeMillis()
                val messages = externalChatHistory(chatHistory)
                val response = externalModelClient.streamChat(
                    profile = profile,
                    apiKey = modelProfileStore.apiKey(profile.id),
                    messages = messages,
                    maxTokens = maxTokens,
                    temperature = temperature,
                    enableThinking = enableThinking,
                    reasoningEffort = reasoningEffort,
                    onThinkingToken = { token ->
                        lastTokenTimeMs = System.currentTimeMillis()
                        appendExternalThinkingToken(messageId, token, enableThinking)
                    },
                    onContentToken = { token ->
                        lastTokenTimeMs = System.currentTimeMillis()
                        appendExternalContentToken(messageId, token)
                    },
                )
                withContext(Dispatchers.Main) {
                    finishExternalResponse(messageId, response, enableThinking)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.e(TAG, "External model generation failed", error)
                withContext(Dispatchers.Main) {
                    handleExternalError(messageId, error)
                }
            }
        }
    }

    private fun externalChatHistory(history: List<ChatMessage>): List<ChatMessage> {
        val modeInstruction = when (_uiState.value.chatMode) {
            ChatMode.RAG -> "请严格根据用户消息中提供的知识库资料回答。"
            ChatMode.DEEP_THINK -> "请先进行充分、严谨的推理，再给出完整结论。"
            else -> ""
        }
        return history.mapIndexed { index, message ->
            val content = if (message.role == "assistant") {
                // The (?s) flag lets the pattern span newlines, and the lazy match removes each
                // think block on its own. For example, "<think>a</think>Hi" becomes "Hi".
                message.content.replace(Regex("(?s)<think>.*?</think>"), "").trim()
            } else {
                message.content
            }
            // The mode instruction is added only when the first message is a system message.
            // Otherwise it is dropped.
            if (index == 0 && message.role == "system" && modeInstruction.isNotBlank()) {
                ChatMessage(message.role, "$content\n\n$modeInstruction")
            } else {
                ChatMessage(message.role, content)
            }
        }
    }

    private suspend fun runQuickAnswer(
        chatHistory: List<ChatMessage>,
        messageId: Long,
    ) {
        // Quick answers always build the prompt with thinking disabled.
        val prompt = ModelManager.llamaModel.applyChatTemplate(chatHistory, enableThinking = false)
        lastTokenTimeMs = System.currentTimeMillis()
        ModelManager.llamaModel.generate(
            prompt = prompt,
            maxTokens = QUICK_ANSWER_MAX_TOKENS,
            temperature = 0.68f,
            topP = 0.91f,
            repetitionPenalty = 1.08f,
            callback = object : LlamaModel.GenerationCallback {
                override fun onToken(token: String) {
                    lastTokenTimeMs = System.currentTimeMillis()
                    viewModelScope.launch(Dispatchers.Main) {
                        handleQuickAnswerToken(messageId, token)
                    }
                }

                override fun onComplete(fullResponse: String) {
                    viewModelScope.launch(Dispatchers.Main) {
                        handleQuickAnswerComplete(messageId, fullResponse)
                    }
                }
            },
        )

        // Message still streaming after generate returned: finalize it with what has arrived.
        withContext(Dispatchers.Main) {
            // This finalizes only a message that is still streaming and has visible content. A
            // blank streaming message is left for other handlers.
            if (_uiState.value.isGenerating) {
                val current = _uiState.value.messages.firstOrNull { it.id == messageId }
                if (current != null && current.isStreaming && current.content.isNotBlank()) {
                    finalizeQuickAnswer(messageId, current.rawContent)
                    _uiState.update { it.copy(isGenerating = false) }
                }
            }
        }
    }

    private fun prepareQuickAnswerFallback(messageId: Long) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    // Clearing rawContent as well makes later tokens rebuild the answer from an
                    // empty start.
                    message.copy(content = "", rawContent = "", isThinking = false)
                } else {
                    message
                }
            })
        }
    }

    private fun appendQuickAnswerToken(messageId: Long, token: String) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    // Emoji are stripped from the whole accumulated text. The answer is then
                    // re-parsed from all of it on every token.
                    val rawContent = stripEmoji(message.rawContent + token)
                    val answer = parseThinkingContent(generationPrefix(false) + rawContent).second
                    message.copy(content = answer, rawContent = rawContent)
                } else {
                    message
                }
            })
        }
    }

    private fun finalizeQuickAnswer(messageId: Long, fullResponse: String) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    // The thinking part is discarded, and only the answer is kept as content.
                    val (_, answer) = parseThinkingContent(
                        generationPrefix(false) + cleanResponse,
                    )
                    message.copy(
                        content = sanitizeRagReferences(
                            answer.ifBlank { "回答生成中断，请重试。" },
                            message.ragSourceCount,
                        ),
                        rawContent = cleanResponse,
                        isStreaming = false,
                    )
                } else {
                    message
                }
            })
        }
        // Called after the message leaves streaming, so the synced conversation holds the final
        // content.
        syncCurrentConversation()
    }

}
