package com.meldator.anan.ui.chat

import kotlinx.coroutines.flow.update

internal fun ChatViewModel.completeQuickAnswer(messageId: Long, fullResponse: String) {
    // The watchdog is cancelled first so it cannot act on an answer being finalized.
    watchdogJob?.cancel()
    finalizeQuickAnswer(messageId, fullResponse)
    _uiState.update { it.copy(isLoading = false) }
}
