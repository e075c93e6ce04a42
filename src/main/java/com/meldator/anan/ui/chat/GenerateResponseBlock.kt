package com.meldator.anan.ui.chat

import android.util.Log
import com.meldator.anan.model.ChatMessage
import com.meldator.anan.model.ModelManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 生成助手回复。
 *
 * 流式输出累积在 StringBuilder 中，由回调推送 UI 更新；
 * 回调请求快答回退时，转入快答阶段。
 */
internal suspend fun ChatViewModel.generateResponseBlock(
    chatHistory: List<ChatMessage>,
    enableThinking: Boolean,
    thinkingCharBudget: Int?,
    temperature: Float,
    topP: Float,
    messageId: Long
) {
    // Written by the streaming callback and read once generate returns, so the flag is atomic
    // rather than a plain var.
    val quickFallbackRequested = AtomicBoolean(false)
    val streamedRaw = StringBuilder()
    try {
        val prompt = ModelManager.llamaModel.applyChatTemplate(chatHistory, enableThinking)
        if (prompt.isEmpty()) {
            withContext(Dispatchers.Main) {
                emptyPromptFallback(messageId)
            }
            return
        }

        // Start the token clock here so the wait for the first token is measured from this call.
        lastTokenTimeMs = System.currentTimeMillis()
        ModelManager.llamaModel.generate(
            prompt = prompt,
            maxTokens = generationMaxTokens(
                bypassThinkingBudget = true,
                enableThinking = enableThinking,
                compactNoThinkingPath = thinkingCharBudget != null
            ),
            temperature = temperature,
            topP = topP,
            penalty = 1.08f,
            callback = streamingCallback(
                streamedRaw = streamedRaw,
                thinkingCharBudget = thinkingCharBudget,
                quickFallbackRequested = quickFallbackRequested,
                messageId = messageId,
                enableThinking = enableThinking
            )
        )

        // The quick answer starts only after generate returns, never inside the callback.
        if (quickFallbackRequested.get()) {
            withContext(Dispatchers.Main) {
                prepareQuickAnswerFallback(messageId)
            }
            runQuickAnswer(chatHistory, messageId)
            return
        }

        withContext(Dispatchers.Main) {
            watchdogJob?.cancel()
            // If the generation was already ended elsewhere, leave the message and state
            // untouched.
            if (_uiState.value.isGenerating) {
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.map { msg ->
                            if (msg.id == messageId && msg.isStreaming) {
                                msg.copy(isStreaming = false)
                            } else {
                                msg
                            }
                        },
                        isGenerating = false
                    )
                }
                syncCurrentConversation()
            }
        }
    } catch (e: CancellationException) {
        // Rethrow so a cancelled job is not shown as a generation error below.
        throw e
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Generation error", e)
        withContext(Dispatchers.Main) {
            watchdogJob?.cancel()
            // Only a message still streaming gets the error text; a finished one keeps its
            // content.
            if (_uiState.value.messages.any { it.id == messageId && it.isStreaming }) {
                updateAssistantMessage(messageId, "生成失败：${e.message}", "")
                _uiState.update { it.copy(isGenerating = false) }
            }
        }
    }
}
