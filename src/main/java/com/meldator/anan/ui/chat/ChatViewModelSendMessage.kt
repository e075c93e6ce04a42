package com.meldator.anan.ui.chat

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Builds history for the current mode, runs generation, and turns a preparation or generation
 * failure into an error reply on the assistant message.
 */
private suspend fun ChatViewModel.sendMessageInternalBody(
    state: ChatUiState,
    userMessage: UiMessage?,
    requestedThinking: Boolean,
    trimmed: String,
    assistantMessage: UiMessage
) {
            // Holds the preparation failure, or null once generation has finished
            val historyAndEffectiveThinking = try {
                val messages = state.messages + listOfNotNull(userMessage)
                var effectiveRagThinking = requestedThinking
                var reasoningBudget: Int? = null
                var generationRagSourceCount = 0
                var generationRagSources: List<MessageCitation> = emptyList()
                val history = if (state.chatMode != ChatMode.RAG) {
                    buildChatHistory(messages, includeThinking = state.chatMode == ChatMode.AGENT)
                } else {
                        // A general query skips retrieval, so deep thinking is turned off for it.
                        if (shouldBypassRag(trimmed)) {
                            effectiveRagThinking = false
                            Log.i("ChatViewModel", "RAG route=fallback reason=general-query")
                            buildChatHistory(messages)
                        } else {
                            // Throws if no folder is selected. The catch below reports that as a
                            // RAG failure.
                            val folderId = requireNotNull(state.selectedRagFolderId)
                            val results = ragRepository.search(
                                folderId = folderId,
                                question = trimmed,
                                topK = 6
                            )
                            val acceptedResults = selectRelevantRagResults(trimmed, results)
                            Log.i(
                                "ChatViewModel",
                                "RAG scores=${results.joinToString { "%.3f".format(it.score) }} accepted=${acceptedResults.size}"
                            )
                            // If nothing passes the relevance filter, the model is never called.
                            // The early return also skips the conversation sync.
                            if (acceptedResults.isEmpty()) {
                                Log.i("ChatViewModel", "RAG route=no-answer reason=low-similarity")
                                updateAssistantMessage(
                                    messageId = assistantMessage.id,
                                    content = "我在当前知识库中没有找到足够可靠的相关内容，因此没有让模型根据自身记忆补写。你可以换一个更具体的关键词，或检查相关文档是否已经完成索引。",
                                    thinkingContent = ""
                                )
                                _uiState.update { it.copy(isSending = false) }
                                return
                            }
                            // Counts distinct documents, not chunks. For example, 4 accepted
                            // chunks from 2 documents give 2.
                            generationRagSourceCount = acceptedResults
                                .map { it.chunk.documentId }
                                .distinct()
                                .size
                            generationRagSources = buildRagCitations(acceptedResults)
                            // For local models, a strength of 0 gives 252, 1 gives 357 and 2 gives
                            // 462. Remote models get no budget.
                            reasoningBudget = if (state.activeModelProfile.isLocal) {
                                (420 * (0.6f + state.userPreferences.reasoningStrength * 0.25f))
                                    .toInt()
                            } else {
                                null
                            }
                            buildRagChatHistory(messages, trimmed, acceptedResults)
                        }
                }
                updateAssistantGenerationMetadata(
                    messageId = assistantMessage.id,
                    ragDeepThinking = effectiveRagThinking,
                    ragSourceCount = generationRagSourceCount,
                    ragSources = generationRagSources
                )
                updateLoadingStatus(
                    assistantMessage.id,
                    when {
                        state.chatMode == ChatMode.RAG && effectiveRagThinking -> "第 2 步：正在根据检索结果深入分析…"
                        state.chatMode == ChatMode.RAG -> "第 2 步：正在整理检索结果…"
                        state.chatMode == ChatMode.DEEP_THINK -> "正在深入思考并组织回答…"
                        else -> "正在生成回答…"
                    }
                )
                generateResponse(
                    history,
                    assistantMessage.id,
                    effectiveRagThinking,
                    reasoningBudget
                )
                null
            } catch (error: CancellationException) {
                Log.i("ChatViewModel", "Generation cancelled by user")
                return
            } catch (error: Throwable) {
                error
            }
            if (historyAndEffectiveThinking == null) return

            Log.e("ChatViewModel", "Failed to prepare generation", historyAndEffectiveThinking)
            // If generation already finalized the message, it is left as it is rather than
            // overwritten with the error.
            val stillStreaming = _uiState.value.messages.any {
                it.id == assistantMessage.id && it.isStreaming
            }
            if (!stillStreaming) return
            val prefix = if (state.chatMode == ChatMode.RAG) "RAG 检索失败" else "生成准备失败"
            updateAssistantMessage(
                messageId = assistantMessage.id,
                content = "$prefix：${historyAndEffectiveThinking.message ?: "未知错误"}",
                thinkingContent = ""
            )
            _uiState.update { it.copy(isSending = false) }
            syncCurrentConversation()
}
