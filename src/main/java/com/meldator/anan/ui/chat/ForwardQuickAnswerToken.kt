package com.meldator.anan.ui.chat

internal fun ChatViewModel.forwardQuickAnswerToken(messageId: Long, token: String) {
    // Each streamed token is passed on unchanged for messageId.
    appendQuickAnswerToken(messageId, token)
}
