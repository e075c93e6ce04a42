package com.meldator.anan.ui.chat

import kotlinx.coroutines.flow.update

private class ExternalResponseFinalizer(
    private val viewModel: ChatViewModel,
    private val messageId: Long,
    private val response: String,
    private val enableThinking: Boolean
) : Runnable {
    override fun run() {
        // Cancelled first so the watchdog cannot act on a finalized message.
        viewModel.watchdogJob?.cancel()
        // A blank response is replaced with a placeholder.
        viewModel.finalizeExternalMessage(messageId, response.ifBlank { "[API 未返回文本内容]" }, enableThinking)
        viewModel._uiState.update { it.copy(isGenerating = false) }
    }
}
