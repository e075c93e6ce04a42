package com.meldator.anan.ui.chat

import com.meldator.anan.model.ModelProfile
import com.meldator.anan.ui.model.ModelConnectionHealth
import kotlinx.coroutines.flow.update

/**
 * Records the test outcome for one profile and clears the in-progress marker.
 */
internal suspend fun ChatViewModel.testExternalModelUpdate(
    result: Result<String>,
    profile: ModelProfile,
) {
    val health =
        if (result.isSuccess) ModelConnectionHealth.SUCCESS
        else ModelConnectionHealth.FAILURE

    userPreferencesStore.setConnectionHealth(profile.id, health)
    // The map `+` replaces any earlier health for this profile. A success notice shows at most 80
    // characters of the reply.
    _uiState.update { state ->
        state.copy(
            testingProfileId = null,
            modelConnectionHealth = state.modelConnectionHealth + (profile.id to health),
            notice =
                result.fold(
                    onSuccess = { "连接成功：${it.take(80)}" },
                    onFailure = { "连接失败：${it.message ?: "未知错误"}" },
                ),
        )
    }
}
