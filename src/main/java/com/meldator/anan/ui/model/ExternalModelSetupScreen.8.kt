package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldator.anan.model.ModelProfile

// Provider editor footer: the current error, a row with the two buttons that
// save the profile with or without a connection test, and a note beneath them.
@Composable
private fun LazyItemScope.providerEditorItem(
    profile: ModelProfile,
    preset: ExternalModelProviderPreset,
    displayNameState: MutableState<String>,
    baseUrlState: MutableState<String>,
    modelIdState: MutableState<String>,
    endpointPathState: MutableState<String>,
    authHeaderNameState: MutableState<String>,
    authModeState: MutableState<String>,
    reasoningModeState: MutableState<String>,
    streamingModeState: MutableState<String>,
    agentModeState: MutableState<String>,
    apiKeyState: MutableState<String>,
    errorState: MutableState<String>,
    onSave: (ModelProfile, ExternalModelProviderPreset, Boolean) -> Unit
) {
    // The error line is drawn only when providerEditorError returns non-null for errorState.
    // Otherwise nothing takes its place and the button row moves up.
    providerEditorError(errorState)?.let { error ->
        androidx.compose.material3.Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Both buttons carry weight(1f), so they split the row width equally after the 10dp gap.
    // weight comes from the Row's scope here, not from LazyItemScope.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons pass the same editor states to providerEditorSave and differ only in
        // testChat. A state added to one call must be added to the other, or the plain save and
        // the tested save will store different profiles.
        OutlinedButton(
            onClick = {
                providerEditorSave(
                    profile = profile,
                    preset = preset,
                    onSave = onSave,
                    displayNameState = displayNameState,
                    baseUrlState = baseUrlState,
                    modelIdState = modelIdState,
                    endpointPathState = endpointPathState,
                    authModeState = authModeState,
                    apiKeyState = apiKeyState,
                    errorState = errorState,
                    agentModeState = agentModeState,
                    authHeaderNameState = authHeaderNameState,
                    reasoningModeState = reasoningModeState,
                    streamingModeState = streamingModeState,
                    testChat = false
                )
            },
            modifier = Modifier.weight(1f)
        ) {
            androidx.compose.material3.Text("保存")
        }
        // This is the filled, more prominent button. It saves with testChat = true.
        Button(
            onClick = {
                providerEditorSave(
                    profile = profile,
                    preset = preset,
                    onSave = onSave,
                    displayNameState = displayNameState,
                    baseUrlState = baseUrlState,
                    modelIdState = modelIdState,
                    endpointPathState = endpointPathState,
                    authModeState = authModeState,
                    apiKeyState = apiKeyState,
                    errorState = errorState,
                    agentModeState = agentModeState,
                    authHeaderNameState = authHeaderNameState,
                    reasoningModeState = reasoningModeState,
                    streamingModeState = streamingModeState,
                    testChat = true
                )
            },
            modifier = Modifier.weight(1f)
        ) {
            androidx.compose.material3.Text("连接测试")
        }
    }
    // This note describes what testChat = true leads to, so it must change whenever that behaviour
    // does.
    androidx.compose.material3.Text(
        text = "连接测试只发送一条简短消息，成功后模型旁会显示绿色状态点。",
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
