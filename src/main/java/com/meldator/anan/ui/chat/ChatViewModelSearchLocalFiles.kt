package com.meldator.anan.ui.chat

import com.meldator.anan.agent.AgentObservation
import com.meldator.anan.agent.LocalFileSearchResult

import kotlinx.coroutines.flow.update

/**
 * Fills the placeholder assistant reply with the formatted search result, ends the sending state,
 * then reports the outcome to the agent loop as an observation.
 */
private fun ChatViewModel.applyLocalFileSearchResult(
    result: LocalFileSearchResult,
    assistantMessage: UiMessage
) {
        val verificationNote = if (result.matches.isEmpty()) {
            "结果检查：没有可靠匹配，已给出缩小范围建议"
        } else {
            "结果检查：找到 ${result.matches.size} 个候选文件并完成排序"
        }
        // Only the message with the assistant id is rewritten. Streaming is cleared, and
        // attachments are dropped in the same update.
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == assistantMessage.id) {
                        message.copy(
                            content = formatLocalFileSearchResult(result),
                            executionSteps = message.executionSteps + verificationNote,
                            isStreaming = false
                        )
                    } else message
                },
                isSending = false,
                pendingAttachments = emptyList()
            )
        }
        syncCurrentConversation()

        continueAgentLoop(AgentObservation(
            toolName = "search_local_files",
            success = result.matches.isNotEmpty(),
            summary = if (result.matches.isEmpty()) {
                "没有找到符合“${result.queryPlan.summary}”的文件。"
            } else {
                "找到 ${result.matches.size} 个匹配文件，已按检索规则排序。"
            },
            evidence = result.matches.take(12).joinToString("\n") { file ->
                "${file.name} | ${file.absolutePath}"
            }.takeIf(String::isNotBlank),
            error = if (result.matches.isEmpty()) "没有可靠匹配" else null
        ))
}

private fun ChatViewModel.applyLocalFileSearchError(
    assistantMessage: UiMessage,
    error: Throwable
) {
        updateAssistantMessage(
            messageId = assistantMessage.id,
            content = "检索手机文件时发生错误：${error.message ?: "未知错误"}",
            thinkingContent = ""
        )
        // Sending must end here too, because updateAssistantMessage only changes the message.
        _uiState.update { it.copy(isSending = false, pendingAttachments = emptyList()) }

        continueAgentLoop(AgentObservation(
            toolName = "search_local_files",
            success = false,
            summary = "检索手机文件时发生错误。",
            error = error.message ?: "未知错误"
        ))
}
