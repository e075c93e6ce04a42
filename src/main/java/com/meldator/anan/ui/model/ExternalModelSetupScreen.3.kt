package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.meldator.anan.R
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ApiAuthMode
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ReasoningFieldMode
import com.meldator.anan.model.StreamingMode

// Editor form for one provider. Most fields are reset when the edited profile or the preset's vendor changes.
@Composable
private fun ProviderEditor(
    modifier: Modifier,
    preset: ExternalModelProviderPreset,
    profile: ModelProfile?,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    val custom = preset.vendor == com.meldator.anan.model.ModelVendor.CUSTOM
    var displayName by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.displayName ?: preset.name) }
    // The key is never loaded back from the profile, so this field always starts empty. It is
    // keyed only on the profile id, so switching presets keeps whatever was typed.
    var apiKey by remember(profile?.id) { mutableStateOf("") }
    // A preset with no models gives an empty model id rather than null.
    var modelId by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.modelId ?: preset.models.firstOrNull().orEmpty()) }
    var baseUrl by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.baseUrl ?: preset.baseUrl) }
    var endpointPath by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.endpointPath ?: preset.endpointPath) }
    var authMode by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.authMode ?: preset.authMode) }
    // Keyed on the profile id alone, so changing the preset's vendor keeps the current header name
    // instead of resetting it.
    var authHeaderName by remember(profile?.id) { mutableStateOf(profile?.authHeaderName ?: "Authorization") }
    var reasoningMode by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.reasoningFieldMode ?: preset.reasoningFieldMode) }
    var streamingMode by remember(profile?.id) { mutableStateOf(profile?.streamingMode ?: StreamingMode.AUTO) }
    // The custom-dependent default is chosen only when the profile id changes. Switching the
    // preset vendor on the same profile keeps the earlier choice.
    var agentMode by remember(profile?.id) { mutableStateOf(profile?.agentMode ?: if (custom) AgentCompatibilityMode.ANAN_JSON else AgentCompatibilityMode.OPENAI_TOOLS) }
    // Custom presets open with advanced settings shown, since their connection details have no
    // preset values to rely on.
    var advanced by remember(profile?.id) { mutableStateOf(custom) }
    // Not keyed, so a failed-save message survives a profile or preset switch. Only text-field
    // edits or a successful save clear it; changes made through the option selectors leave it
    // showing.
    var error by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { SectionKicker(stringResource(R.string.models_api_guide_kicker)) }
        item { Text(preset.guideTitle(), style = MaterialTheme.typography.headlineSmall) }
        item { Text(preset.guideText(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }

        item { OutlinedTextField(value = displayName, onValueChange = { displayName = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.model_name)) }, modifier = Modifier.fillMaxWidth()) }
        item {
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it; error = null },
                singleLine = true,
                label = { Text(stringResource(R.string.api_key_label)) },
                supportingText = { Text(if (profile == null) stringResource(R.string.api_key_required_hint) else stringResource(R.string.api_key_keep_hint)) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            OutlinedTextField(
                value = modelId,
                onValueChange = { modelId = it; error = null },
                singleLine = true,
                label = { Text(stringResource(R.string.model_id_label)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            OutlinedButton(onClick = { advanced = !advanced }, modifier = Modifier.fillMaxWidth()) {
                Text(if (advanced) stringResource(R.string.advanced_settings_hide) else stringResource(R.string.advanced_settings_show))
            }
        }
        // Hiding this section only removes the fields from the list. Their current values are
        // still sent on save.
        if (advanced) {
            item { OutlinedTextField(value = baseUrl, onValueChange = { baseUrl = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.base_url_label)) }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(value = endpointPath, onValueChange = { endpointPath = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.endpoint_path_label)) }, modifier = Modifier.fillMaxWidth()) }
            item {
                OptionSelector(stringResource(R.string.auth_mode_label), ApiAuthMode.entries, authMode, { authMode = it }) { mode ->
                    when (mode) {
                        ApiAuthMode.BEARER -> stringResource(R.string.auth_bearer)
                        ApiAuthMode.API_KEY_HEADER -> stringResource(R.string.auth_header)
                        ApiAuthMode.NONE -> stringResource(R.string.auth_none)
                    }
                }
            }
            // Shown only for header auth, but authHeaderName is saved for every auth mode.
            if (authMode == ApiAuthMode.API_KEY_HEADER) {
                item {
                    OutlinedTextField(value = authHeaderName, onValueChange = { authHeaderName = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.auth_header_name_label)) }, modifier = Modifier.fillMaxWidth())
                }
            }
            item {
                OptionSelector(stringResource(R.string.reasoning_field_mode_label), ReasoningFieldMode.entries, reasoningMode, { reasoningMode = it }) { mode ->
                    when (mode) {
                        ReasoningFieldMode.THINKING_OBJECT -> stringResource(R.string.reasoning_field_thinking)
                        ReasoningFieldMode.REASONING_EFFORT -> stringResource(R.string.reasoning_field_effort)
                        ReasoningFieldMode.NONE -> stringResource(R.string.reasoning_field_none)
                    }
                }
            }
            item {
                OptionSelector(stringResource(R.string.streaming_mode_label), StreamingMode.entries, streamingMode, { streamingMode = it }) { mode ->
                    when (mode) {
                        StreamingMode.AUTO -> stringResource(R.string.streaming_mode_auto)
                        StreamingMode.PREFER_STREAMING -> stringResource(R.string.streaming_mode_prefer)
                        StreamingMode.DISABLED -> stringResource(R.string.streaming_mode_disabled)
                    }
                }
            }
            item {
                OptionSelector(stringResource(R.string.agent_compatibility_mode_label), AgentCompatibilityMode.entries, agentMode, { agentMode = it }) { mode ->
                    when (mode) {
                        AgentCompatibilityMode.OPENAI_TOOLS -> stringResource(R.string.agent_mode_openai)
                        AgentCompatibilityMode.ANAN_JSON -> stringResource(R.string.agent_mode_json)
                        AgentCompatibilityMode.DISABLED -> stringResource(R.string.agent_mode_disabled)
                    }
                }
            }
        }
        if (error != null) {
            // orEmpty is needed because error is a delegated var, so the null check above cannot
            // smart-cast it.
            item { Text(error.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        item {
            // Read here because stringResource needs a composable scope, and the onClick lambda
            // below is not one.
            val invalidMessage = stringResource(R.string.model_profile_invalid)
            // New profiles are sent with an empty id. A blank header name is saved as
            // "Authorization". Custom presets drop the context and reserve token limits. onSave
            // returning false is the only path that sets the error.
            Button(
                onClick = {
                    onSave(
                        ModelProfile(
                            id = profile?.id ?: "",
                            displayName = displayName.trim(),
                            vendor = preset.vendor,
                            modelId = modelId.trim(),
                            baseUrl = baseUrl.trim(),
                            endpointPath = endpointPath.trim(),
                            authMode = authMode,
                            authHeaderName = authHeaderName.trim().ifBlank { "Authorization" },
                            enabled = profile?.enabled ?: true,
                            contextWindowTokens = if (custom) null else profile?.contextWindowTokens,
                            reserveOutputTokens = if (custom) null else profile?.reserveOutputTokens,
                            reasoningFieldMode = reasoningMode,
                            streamingMode = streamingMode,
                            agentMode = agentMode,
                        ),
                        apiKey.trim(),
                        custom,
                    ).also { ok -> if (!ok) error = invalidMessage }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A null profile means a new entry, so the button and the API key hint switch
                // wording on the same condition.
                Text(if (profile == null) stringResource(R.string.model_add) else stringResource(R.string.model_save))
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * Matched on the preset id rather than the vendor, so an unlisted id falls back to the generic
 * title.
 */
private fun ExternalModelProviderPreset.guideTitle(): String = when (id) {
    EXTERNAL_PRESET_KIMI -> "填写同一个 sk- 格式 API Key"
    EXTERNAL_PRESET_DEEPSEEK -> "填写同一个 sk- 格式 API Key"
    EXTERNAL_PRESET_GLM -> "填写智谱平台 API Key"
    EXTERNAL_PRESET_CODEX -> "使用 OpenAI Codex / Responses API Key"
    EXTERNAL_PRESET_CUSTOM -> "配置任意 OpenAI-compatible provider"
    else -> "填写对应 provider 的 API Key"
}

/**
 * Only the Codex and custom presets get their own text. Every other id shares the last message.
 */
private fun ExternalModelProviderPreset.guideText(): String = when (id) {
    EXTERNAL_PRESET_CODEX ->
        "Codex 默认走 OpenAI Responses endpoint。请确认账号已启用 Responses API、模型 ID 可用，并在 Billing 中完成付款或余额配置。"
    EXTERNAL_PRESET_CUSTOM ->
        "Custom 预设只保存连接信息，不会唯一绑定厂商。选择 provider 和目标模型后，可在对话控制面板中切换线路。"
    else ->
        "API 不等同于浏览器会员或 Coding Plan。请在对应开发者平台绑定模型、生成密钥，并完成 API 余额或结算配置后再调用。"
}
