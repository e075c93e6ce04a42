package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ApiAuthMode
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ReasoningFieldMode
import com.meldator.anan.model.StreamingMode
import java.util.UUID

// Validates the form; on success builds the external profile and passes it to onSave.
private fun providerEditorSave(
    profile: ModelProfile?,
    preset: ExternalModelProviderPreset,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
    displayName: MutableState<String>,
    baseUrl: MutableState<String>,
    modelId: MutableState<String>,
    endpointPath: MutableState<String>,
    authMode: MutableState<ApiAuthMode>,
    apiKey: MutableState<String>,
    error: MutableState<String?>,
    agentMode: MutableState<AgentCompatibilityMode>,
    authHeaderName: MutableState<String>,
    reasoningMode: MutableState<ReasoningFieldMode>,
    streamingMode: MutableState<StreamingMode>,
    testAfterSave: Boolean,
) {
    // Checks run in order and the first failure is the only message shown. An empty endpoint path
    // fails startsWith('/'), so "/chat/completions" passes but "" or "chat/completions" does not.
    val validationError = when {
        providerEditorLambda24(displayName).isBlank() -> "请填写显示名称"
        providerEditorLambda33(baseUrl).isBlank() -> "请填写 Base URL"
        providerEditorLambda30(modelId).isBlank() -> "请填写模型 ID"
        !providerEditorLambda36(endpointPath).startsWith('/') -> "请求路径必须以 / 开头"
        // An API key is required only for a new profile whose auth mode isn't NONE. When editing,
        // a blank key passes, and that blank string is still handed to onSave.
        providerEditorLambda39(authMode) != ApiAuthMode.NONE &&
            profile == null &&
            providerEditorLambda27(apiKey).isBlank() -> "请填写 API Key"
        else -> null
    }
    // This runs before the early return, so a successful save also resets the error to null.
    providerEditorLambda58(error, validationError)
    if (validationError != null) return
    // An edit keeps the existing id; a new profile gets a random UUID. supportsAgentTools is true
    // for every agent mode except DISABLED. The Boolean that onSave returns is ignored here.
    onSave(
        ModelProfile.external(
            id = profile?.id ?: UUID.randomUUID().toString(),
            displayName = providerEditorLambda24(displayName),
            modelId = providerEditorLambda30(modelId),
            baseUrl = providerEditorLambda33(baseUrl),
            endpointPath = providerEditorLambda36(endpointPath),
            authMode = providerEditorLambda39(authMode),
            authHeaderName = providerEditorLambda42(authHeaderName),
            reasoningFieldMode = providerEditorLambda45(reasoningMode),
            streamingMode = providerEditorLambda48(streamingMode),
            agentCompatibilityMode = providerEditorLambda51(agentMode),
            supportsAgentTools = providerEditorLambda51(agentMode) !=
                AgentCompatibilityMode.DISABLED,
            providerVendor = preset.vendor,
        ),
        providerEditorLambda27(apiKey),
        testAfterSave,
    )
}

/**
 * Adds the editor's list items: header, basic fields, an optional advanced section, then the save
 * row.
 */
fun LazyListScope.providerEditorLambda118Lambda117(
    preset: ExternalModelProviderPreset,
    displayName: MutableState<String>,
    apiKey: MutableState<String>,
    profile: ModelProfile?,
    modelId: MutableState<String>,
    advanced: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    endpointPath: MutableState<String>,
    authMode: MutableState<ApiAuthMode>,
    authHeaderName: MutableState<String>,
    reasoningMode: MutableState<ReasoningFieldMode>,
    streamingMode: MutableState<StreamingMode>,
    agentMode: MutableState<AgentCompatibilityMode>,
    error: MutableState<String?>,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProviderBadge(vendor = preset.vendor, name = preset.name)
            Column(
                modifier = Modifier.padding(start = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = preset.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "OpenAI Chat Completions 兼容协议",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    item { providerEditorLambda118Lambda117Lambda64(displayName) }
    item { providerEditorLambda118Lambda117Lambda68(apiKey, profile) }
    item { providerEditorLambda118Lambda117Lambda75(preset, modelId) }
    item { providerEditorLambda118Lambda117Lambda80(advanced) }
    // Advanced fields are only hidden, not reset. Their values are still validated and saved, so a
    // blank Base URL is rejected even while this section is collapsed.
    if (providerEditorLambda54(advanced)) {
        item { providerEditorLambda118Lambda117Lambda83(baseUrl) }
        item { providerEditorLambda118Lambda117Lambda86(endpointPath, baseUrl) }
        item { providerEditorLambda118Lambda117Lambda91(authMode) }
        // The header-name field appears only for CUSTOM_HEADER, yet authHeaderName goes into the
        // profile in every auth mode.
        if (providerEditorLambda39(authMode) == ApiAuthMode.CUSTOM_HEADER) {
            item { providerEditorLambda118Lambda117Lambda94(authHeaderName) }
        }
        item { providerEditorLambda118Lambda117Lambda99(reasoningMode) }
        item { providerEditorLambda118Lambda117Lambda104(streamingMode) }
        item { providerEditorLambda118Lambda117Lambda109(agentMode) }
    }
    // The save row comes last, after every field that feeds validation.
    item {
        providerEditorLambda118Lambda117Lambda116(
            error,
            displayName,
            baseUrl,
            modelId,
            endpointPath,
            authMode,
            profile,
            apiKey,
            agentMode,
            preset,
            authHeaderName,
            reasoningMode,
            streamingMode,
            onSave,
        )
    }
}
