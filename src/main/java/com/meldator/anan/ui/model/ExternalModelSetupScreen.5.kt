package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.meldator.anan.model.ModelProfile

@Composable
private fun LazyItemScope.displayNameField(displayName: MutableState<String>) {
    // Input is cut to its first 40 characters on every change, so pasted longer text is truncated
    // rather than rejected.
    OutlinedTextField(
        value = providerEditorDisplayName(displayName),
        onValueChange = { setProviderEditorDisplayName(displayName, it.take(40)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("名字") },
        singleLine = true
    )
}

/**
 * When editingProfile is non-null, the label tells the user that a blank key keeps the stored one.
 * The field is masked either way.
 */
@Composable
private fun LazyItemScope.apiKeyField(apiKey: MutableState<String>, editingProfile: ModelProfile?) {
    OutlinedTextField(
        value = providerEditorApiKey(apiKey),
        onValueChange = { setProviderEditorApiKey(apiKey, it) },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(if (editingProfile == null) "API Key" else "API Key（留空则保留原密钥）")
        },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
}

@Composable
private fun LazyItemScope.modelIdFields(
    preset: ExternalModelProviderPreset,
    modelId: MutableState<String>
) {
    if (preset.models.isNotEmpty()) {
        ChoiceDropdown(
            label = "模型 ID",
            value = providerEditorModelId(modelId),
            choices = preset.models,
            onSelect = { setProviderEditorModelId(modelId, it) }
        )
        // Clearing the model ID is what makes the free-text field below appear alongside the
        // dropdown.
        TextButton(
            onClick = { setProviderEditorModelId(modelId, "") },
            content = { Text("自定义模型") }
        )
    }
    // Free-text entry when the preset lists no models or the model ID was cleared
    if (preset.models.isEmpty() || providerEditorModelId(modelId).isEmpty()) {
        OutlinedTextField(
            value = providerEditorModelId(modelId),
            onValueChange = { setProviderEditorModelId(modelId, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("模型 ID") },
            placeholder = { Text("输入模型 ID") },
            singleLine = true
        )
    }
}
