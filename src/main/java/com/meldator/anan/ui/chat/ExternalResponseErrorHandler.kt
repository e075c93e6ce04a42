package com.meldator.anan.ui.chat

import kotlinx.coroutines.flow.update

private class ExternalResponseErrorHandler(
    private val viewModel: ChatViewModel,
    private val messageId: Long,
    private val error: Throwable
) : Runnable {
    override fun run() {
        viewModel.watchdogJob?.cancel()
        // Only a still-streaming message is overwritten; otherwise message and generating flag
        // stay untouched.
        if (viewModel._uiState.value.messages.any { it.id == messageId && it.isStreaming }) {
            viewModel.updateAssistantMessage(messageId, "外部模型请求失败：${error.message ?: "未知错误"}", "")
            viewModel._uiState.update { it.copy(isGenerating = false) }
        }
    }
}
