package com.meldator.anan.ui.chat

import kotlinx.coroutines.flow.update

private class PromptFormatErrorUpdater(
    private val viewModel: ChatViewModel,
    private val messageId: Long
) : Runnable {
    override fun run() {
        // Error text replaces the message, then the generating flag is cleared.
        viewModel.updateAssistantMessage(messageId, "Error: Failed to format prompt", "")
        viewModel._uiState.update { it.copy(isGenerating = false) }
    }
}
