package com.meldator.anan.ui.chat

import com.meldator.anan.model.ModelProfile
import com.meldator.anan.ui.model.ModelConnectionHealth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Tests profiles one at a time in list order. A failed connection test is recorded and the loop
 * moves on to the next profile.
 */
private suspend fun ChatViewModel.testExternalModels(
    externalProfiles: List<ModelProfile>
) {
    var successCount = 0
    externalProfiles.forEachIndexed { index, profile ->
        withContext(Dispatchers.Main) {
            _uiState.update { state ->
                state.copy(
                    testingModelId = profile.id,
                    externalMessage = "正在测试 ${index + 1}/${externalProfiles.size}：${profile.displayName}"
                )
            }
        }

        // Any exception from the test call counts as FAILURE and is not rethrown.
        val result = runCatching {
            externalModelClient.testConnection(
                profile = profile,
                apiKey = modelProfileStore.apiKey(profile.id)
            )
        }
        val health = if (result.isSuccess) {
            successCount += 1
            ModelConnectionHealth.SUCCESS
        } else {
            ModelConnectionHealth.FAILURE
        }
        userPreferencesStore.setConnectionHealth(profile.id, health)

        // Only UI state updates switch to Main. The test call and store write run on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            _uiState.update { state ->
                state.copy(
                    modelConnectionHealth = state.modelConnectionHealth + (profile.id to health)
                )
            }
        }
    }

    // If two of three profiles succeed, the message reads 2/3. An empty list gives 0/0.
    withContext(Dispatchers.Main) {
        _uiState.update { state ->
            state.copy(
                testingModelId = null,
                isTestingAllModels = false,
                externalMessage = "测试完成：$successCount/${externalProfiles.size} 个模型连接成功"
            )
        }
    }
}
