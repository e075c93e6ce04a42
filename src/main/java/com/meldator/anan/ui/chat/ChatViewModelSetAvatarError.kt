package com.meldator.anan.ui.chat

import kotlinx.coroutines.flow.update

private fun ChatViewModel.reportAvatarSaveError(error: Throwable) {
    // A throwable's message can be null, so fixed fallback text is shown instead.
    val message = error.message ?: "头像保存失败"
    _uiState.update { it.copy(error = message) }
}
