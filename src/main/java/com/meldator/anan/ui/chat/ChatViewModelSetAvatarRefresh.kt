package com.meldator.anan.ui.chat

/**
 * Only user preferences are re-read. No other state is reloaded here.
 */
private suspend fun ChatViewModel.refreshAfterAvatarSave() {
    refreshUserPreferences()
}
