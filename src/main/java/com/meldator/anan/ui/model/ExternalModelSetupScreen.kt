/*
 * Lets a user add or edit an externally hosted model profile: first a list of provider presets,
 * then an editor form seeded from the chosen preset or from the profile being edited.
 * ProviderEditor creates one MutableState holder per field and hands them to providerEditorItems.
 * Its item builders and field composables read and write those same objects, and the footer's save
 * path reads them again. Saving runs providerEditorSave, which validates, builds the profile with
 * ModelProfile.external and passes it, the typed key and a connection-test flag to the caller's
 * onSave. The label extensions at the end turn each mode enum into dropdown text, and the
 * selection handlers map that text back to the enum.
 */
package com.meldator.anan.ui.model

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meldator.anan.R
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ApiAuthMode
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProviderKind
import com.meldator.anan.model.ModelVendor
import com.meldator.anan.model.ReasoningFieldMode
import com.meldator.anan.model.StreamingMode
import com.meldator.anan.ui.theme.ananPopupContainerColor
import com.meldator.anan.ui.theme.AnanPopupShape
import java.util.UUID

/**
 * Entry screen. A null initialProfile means adding a new model. onSave receives the built profile,
 * the API key as typed and a Boolean flag, and returns whether the save was accepted.
 * ProviderEditorForm reads that result, while providerEditorSave does not.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExternalModelSetupScreen(
    initialProfile: ModelProfile?,
    onBack: () -> Unit,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    // Keyed on the profile id, so a different initialProfile re-derives the vendor. A LOCAL
    // profile yields null, so it opens on the picker. Editing a DEEPSEEK profile opens straight
    // into the DEEPSEEK editor.
    var selectedVendor by remember(initialProfile?.id) {
        mutableStateOf(initialProfile?.vendor?.takeIf { it != ModelVendor.LOCAL })
    }
    // Any non-null initialProfile counts as editing, so in edit mode back leaves the screen at
    // once instead of returning to the picker.
    val editing = initialProfile != null
    // When adding a new model, back returns from the editor to the provider picker first.
    fun handleBack() {
        if (!editing && selectedVendor != null) selectedVendor = null else onBack()
    }
    // The system back gesture and the top bar arrow both go through handleBack, so they always
    // behave the same way.
    BackHandler(onBack = ::handleBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (selectedVendor == null) "添加外部模型" else if (editing) "编辑模型" else "配置模型",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = ::handleBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        val vendor = selectedVendor
        // The local copy on the line above lets the compiler smart-cast the vendor to non-null for
        // forVendor; a delegated var like selectedVendor cannot be smart-cast.
        if (vendor == null) {
            // Setting the vendor recomposes this branch into the editor for that vendor.
            ProviderPicker(Modifier.padding(inner)) { selectedVendor = it }
        } else {
            // The preset supplies defaults, and any value present on the profile takes precedence
            // over the preset's in the editor's initial state.
            ProviderEditor(
                modifier = Modifier.padding(inner),
                preset = ExternalModelProviderCatalog.forVendor(vendor),
                profile = initialProfile,
                onSave = onSave,
            )
        }
    }
}

/**
 * Lazy list with an intro header, one item per catalog preset and a closing note. Tapping a preset
 * reports only its vendor, and the caller looks the preset up again by that vendor.
 */
@Composable
private fun ProviderPicker(modifier: Modifier, onSelect: (ModelVendor) -> Unit) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header item: title plus a note that the key is used only to talk to the chosen provider.
        item {
            Text("选择模型来源", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "你的密钥仅用来与该服务商通信，不会传给安安。每个服务商都需要在它自己的网站开一把口令。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The count passed to items is presets.size, so every index given to itemContent lies
        // within this same list, which the key and contentType builders also receive.
        val presets = ExternalModelProviderCatalog.presets
        val itemContent = ProviderPickerItemContent(presets, onSelect)
        // Keys built from each preset's id let the lazy list track items by identity rather than
        // by position.
        items(
            count = presets.size,
            key = ProviderPickerItemKey({ it.id }, presets),
            contentType = ProviderPickerItemContentType(ProviderPickerNullContentType, presets),
        ) { index -> itemContent(this, index) }
        // Footer note saying the key stays on the phone and requests go directly to the provider.
        item {
            Text(
                "你的密钥保存在手机里，由手机直接向对应服务商请求，不会经过其他中转。",
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// The picker's plain card for one preset, without the badge; the picker itself draws its items with
// ProviderPickerItemContent.
@Composable
private fun ProviderPresetCard(preset: ExternalModelProviderPreset, onSelect: (ModelVendor) -> Unit) {
    // Only the vendor is passed on. The card is a fixed 24dp-rounded, full-width tile.
    Card(onClick = { onSelect(preset.vendor) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(18.dp)) {
            Text(preset.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(preset.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Draws the vendor's icon or, when there is none, a circular card with the
// first letter of the name.
@Composable
internal fun ProviderBadge(
    vendor: ModelVendor,
    name: String
) {
    // The when is an expression over the enum with no else branch, so a new ModelVendor value will
    // not compile until it is given an icon or a null here. CUSTOM and LOCAL have no drawable.
    val iconRes = when (vendor) {
        ModelVendor.DEEPSEEK -> R.drawable.deepseek
        ModelVendor.GLM -> R.drawable.glm
        ModelVendor.KIMI -> R.drawable.kimi
        ModelVendor.MINIMAX -> R.drawable.minimax
        ModelVendor.MIMO -> R.drawable.xiaomi
        ModelVendor.CUSTOM,
        ModelVendor.LOCAL -> null
    }
    // With an icon, the image is drawn at a fixed 52dp and scaled to fit without cropping.
    if (iconRes != null) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = "$name 图标",
            modifier = Modifier.size(52.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        // Fallback for vendors without a drawable: a circular card tinted with primaryContainer.
        Card(
            shape = CircleShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            // take(1) keeps only the first character, e.g. "Custom" becomes "C". An empty name
            // gives an empty card that shows only its padding.
            Text(
                text = name.take(1),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Editor form for one provider. Most fields are reset when the edited profile or the preset's vendor changes.
@Composable
private fun ProviderEditor(
    modifier: Modifier,
    preset: ExternalModelProviderPreset,
    profile: ModelProfile?,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    // The CUSTOM preset changes several defaults below: agent mode, whether the advanced section
    // starts open, and (in ProviderEditorForm) the token limits and the third onSave argument.
    val custom = preset.vendor == ModelVendor.CUSTOM
    // States keyed on both the profile id and the preset vendor re-seed their defaults when either
    // key changes.
    val displayName = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.displayName ?: preset.name) }
    // The key field always starts empty, even when editing, so a stored key is never shown.
    // Validation requires it only when adding a profile.
    val apiKey = remember(profile?.id) { mutableStateOf("") }
    // Falls back from the profile's model id to the preset's first listed model, then to "". The
    // empty case makes modelIdFields show the free-text field.
    val modelId = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.modelId ?: preset.models.firstOrNull().orEmpty()) }
    val baseUrl = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.baseUrl ?: preset.baseUrl) }
    val endpointPath = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.endpointPath ?: preset.endpointPath) }
    val authMode = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.authMode ?: preset.authMode) }
    // Keyed only on the profile id, so switching vendor keeps a typed header name. It defaults to
    // "Authorization".
    val authHeaderName = remember(profile?.id) { mutableStateOf(profile?.authHeaderName ?: "Authorization") }
    val reasoningMode = remember(profile?.id, preset.vendor) { mutableStateOf(profile?.reasoningFieldMode ?: preset.reasoningFieldMode) }
    // Streaming defaults to AUTO for a new profile whatever the preset.
    val streamingMode = remember(profile?.id) { mutableStateOf(profile?.streamingMode ?: StreamingMode.AUTO) }
    // The agent mode default depends on the preset: CUSTOM starts with ANAN_JSON and every other
    // vendor with OPENAI_TOOLS, unless the profile already has a mode.
    val agentMode = remember(profile?.id) { mutableStateOf(profile?.agentMode ?: if (custom) AgentCompatibilityMode.ANAN_JSON else AgentCompatibilityMode.OPENAI_TOOLS) }
    // The advanced section starts open only for the CUSTOM preset, where the base URL and path
    // usually need entering.
    val advanced = remember(profile?.id) { mutableStateOf(custom) }
    // Not keyed, so a failed-save message survives a profile or preset switch. Only the next save
    // attempt clears or replaces it.
    val error = remember { mutableStateOf<String?>(null) }

    // All form rows come from providerEditorItems. The spacer afterwards leaves room below the
    // footer note.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The arguments are positional and several share the type MutableState<String>. A swapped
        // pair would still compile but wire a field to the wrong state, so the order must match
        // the parameter list of providerEditorItems.
        providerEditorItems(
            preset,
            displayName,
            apiKey,
            profile,
            modelId,
            advanced,
            baseUrl,
            endpointPath,
            authMode,
            authHeaderName,
            reasoningMode,
            streamingMode,
            agentMode,
            error,
            onSave,
        )
        // Trailing gap so the last item is not flush with the bottom edge.
        item { Spacer(Modifier.height(12.dp)) }
    }
}

// Single-list editor form for one provider, with option selectors instead of dropdowns; the setup
// screen uses the fuller ProviderEditor. Most fields are reset when the edited profile or the preset's vendor changes.
@Composable
private fun ProviderEditorForm(
    modifier: Modifier,
    preset: ExternalModelProviderPreset,
    profile: ModelProfile?,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    // Uses the same seeding and keying rules as ProviderEditor, but with delegated vars local to
    // this composable.
    val custom = preset.vendor == ModelVendor.CUSTOM
    var displayName by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.displayName ?: preset.name) }
    var apiKey by remember(profile?.id) { mutableStateOf("") }
    var modelId by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.modelId ?: preset.models.firstOrNull().orEmpty()) }
    var baseUrl by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.baseUrl ?: preset.baseUrl) }
    var endpointPath by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.endpointPath ?: preset.endpointPath) }
    var authMode by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.authMode ?: preset.authMode) }
    var authHeaderName by remember(profile?.id) { mutableStateOf(profile?.authHeaderName ?: "Authorization") }
    var reasoningMode by remember(profile?.id, preset.vendor) { mutableStateOf(profile?.reasoningFieldMode ?: preset.reasoningFieldMode) }
    var streamingMode by remember(profile?.id) { mutableStateOf(profile?.streamingMode ?: StreamingMode.AUTO) }
    var agentMode by remember(profile?.id) { mutableStateOf(profile?.agentMode ?: if (custom) AgentCompatibilityMode.ANAN_JSON else AgentCompatibilityMode.OPENAI_TOOLS) }
    var advanced by remember(profile?.id) { mutableStateOf(custom) }
    // Unlike ProviderEditor, every text field here also clears this error on each keystroke, so a
    // message disappears as soon as the user edits any field.
    var error by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { SectionKicker(stringResource(R.string.models_api_guide_kicker)) }
        // The guide title and text are picked by preset id, as shown further down.
        item { Text(preset.guideTitle(), style = MaterialTheme.typography.headlineSmall) }
        item { Text(preset.guideText(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }

        // The name is not length-limited here, unlike displayNameField.
        item { OutlinedTextField(value = displayName, onValueChange = { displayName = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.model_name)) }, modifier = Modifier.fillMaxWidth()) }
        // The supporting text tells a new user the key is required, and tells an editing user that
        // leaving it blank keeps the stored key.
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
            // The advanced items below are added only while this flag is true, so toggling it adds
            // or removes them from the list.
            OutlinedButton(onClick = { advanced = !advanced }, modifier = Modifier.fillMaxWidth()) {
                Text(if (advanced) stringResource(R.string.advanced_settings_hide) else stringResource(R.string.advanced_settings_show))
            }
        }
        if (advanced) {
            // The base URL and path fields clear the error on change, like the basic fields.
            item { OutlinedTextField(value = baseUrl, onValueChange = { baseUrl = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.base_url_label)) }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(value = endpointPath, onValueChange = { endpointPath = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.endpoint_path_label)) }, modifier = Modifier.fillMaxWidth()) }
            item {
                // The when over ApiAuthMode is exhaustive, so each mode gets a resource label. The
                // chosen value is written straight into authMode.
                OptionSelector(stringResource(R.string.auth_mode_label), ApiAuthMode.entries, authMode, { authMode = it }) { mode ->
                    when (mode) {
                        ApiAuthMode.BEARER -> stringResource(R.string.auth_bearer)
                        ApiAuthMode.API_KEY_HEADER -> stringResource(R.string.auth_api_key_header)
                        ApiAuthMode.CUSTOM_HEADER -> stringResource(R.string.auth_header)
                        ApiAuthMode.NONE -> stringResource(R.string.auth_none)
                    }
                }
            }
            // The header name field shows only for CUSTOM_HEADER. Its value is kept while hidden
            // and is still saved.
            if (authMode == ApiAuthMode.CUSTOM_HEADER) {
                item {
                    OutlinedTextField(value = authHeaderName, onValueChange = { authHeaderName = it; error = null }, singleLine = true, label = { Text(stringResource(R.string.auth_header_name_label)) }, modifier = Modifier.fillMaxWidth())
                }
            }
            item {
                // Each reasoning field mode maps to its own string resource, used as the option
                // label.
                OptionSelector(stringResource(R.string.reasoning_field_mode_label), ReasoningFieldMode.entries, reasoningMode, { reasoningMode = it }) { mode ->
                    when (mode) {
                        ReasoningFieldMode.AUTO -> stringResource(R.string.reasoning_field_auto)
                        ReasoningFieldMode.REASONING_CONTENT -> stringResource(R.string.reasoning_field_thinking)
                        ReasoningFieldMode.REASONING -> stringResource(R.string.reasoning_field_effort)
                        ReasoningFieldMode.NONE -> stringResource(R.string.reasoning_field_none)
                    }
                }
            }
            item {
                // Three streaming options map to resource labels: AUTO, SSE and NON_STREAMING.
                OptionSelector(stringResource(R.string.streaming_mode_label), StreamingMode.entries, streamingMode, { streamingMode = it }) { mode ->
                    when (mode) {
                        StreamingMode.AUTO -> stringResource(R.string.streaming_mode_auto)
                        StreamingMode.SSE -> stringResource(R.string.streaming_mode_prefer)
                        StreamingMode.NON_STREAMING -> stringResource(R.string.streaming_mode_disabled)
                    }
                }
            }
            item {
                // The agent compatibility options and their labels. Changing this does not clear
                // the error.
                OptionSelector(stringResource(R.string.agent_compatibility_mode_label), AgentCompatibilityMode.entries, agentMode, { agentMode = it }) { mode ->
                    when (mode) {
                        AgentCompatibilityMode.OPENAI_TOOLS -> stringResource(R.string.agent_mode_openai)
                        AgentCompatibilityMode.ANAN_JSON -> stringResource(R.string.agent_mode_json)
                        AgentCompatibilityMode.DISABLED -> stringResource(R.string.agent_mode_disabled)
                    }
                }
            }
        }
        // The error row takes space only while a message is set.
        if (error != null) {
            item { Text(error.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        item {
            // stringResource is @Composable and cannot be called inside the onClick lambda, so the
            // message is resolved here during composition and captured.
            val invalidMessage = stringResource(R.string.model_profile_invalid)
            // A new profile gets the empty string as id here. The provider kind is always
            // OPENAI_COMPATIBLE. Text values are trimmed, and a blank header name becomes
            // "Authorization", so "  " is saved as "Authorization". Token limits are dropped for
            // CUSTOM and otherwise copied from the edited profile. The third argument is the
            // custom flag, and a false result from onSave shows the invalid-profile message.
            Button(
                onClick = {
                    onSave(
                        ModelProfile(
                            id = profile?.id ?: "",
                            displayName = displayName.trim(),
                            providerKind = ModelProviderKind.OPENAI_COMPATIBLE,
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
                // The button reads "add" for a new profile and "save" when editing.
                Text(if (profile == null) stringResource(R.string.model_add) else stringResource(R.string.model_save))
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * KIMI and DEEPSEEK share one title. Any id not listed falls back to the generic title.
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
 * Only CODEX and CUSTOM have their own text. Every other preset gets the note that API access
 * needs its own key and billing setup.
 */
private fun ExternalModelProviderPreset.guideText(): String = when (id) {
    EXTERNAL_PRESET_CODEX ->
        "Codex 默认走 OpenAI Responses endpoint。请确认账号已启用 Responses API、模型 ID 可用，并在 Billing 中完成付款或余额配置。"
    EXTERNAL_PRESET_CUSTOM ->
        "Custom 预设只保存连接信息，不会唯一绑定厂商。选择 provider 和目标模型后，可在对话控制面板中切换线路。"
    else ->
        "API 不等同于浏览器会员或 Coding Plan。请在对应开发者平台绑定模型、生成密钥，并完成 API 余额或结算配置后再调用。"
}

// Validates the form; on success builds the external profile and passes it to onSave.
private fun providerEditorSave(
    profile: ModelProfile?,
    preset: ExternalModelProviderPreset,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
    displayNameState: MutableState<String>,
    baseUrlState: MutableState<String>,
    modelIdState: MutableState<String>,
    endpointPathState: MutableState<String>,
    authModeState: MutableState<ApiAuthMode>,
    apiKeyState: MutableState<String>,
    errorState: MutableState<String?>,
    agentModeState: MutableState<AgentCompatibilityMode>,
    authHeaderNameState: MutableState<String>,
    reasoningModeState: MutableState<ReasoningFieldMode>,
    streamingModeState: MutableState<StreamingMode>,
    testChat: Boolean,
) {
    // The first failing check wins, so only one message appears at a time: with a blank name and a
    // blank base URL, only the name message shows. isBlank rejects whitespace-only input. The path
    // check rejects both "v1/chat" and the empty string but accepts "/v1/chat". The key is
    // required only when adding a profile whose auth mode is not NONE, so an edit may leave it
    // blank.
    val validationError = when {
        displayNameState.value.isBlank() -> "请填写显示名称"
        baseUrlState.value.isBlank() -> "请填写 Base URL"
        modelIdState.value.isBlank() -> "请填写模型 ID"
        !endpointPathState.value.startsWith('/') -> "请求路径必须以 / 开头"
        authModeState.value != ApiAuthMode.NONE &&
            profile == null &&
            apiKeyState.value.isBlank() -> "请填写 API Key"
        else -> null
    }
    // The state is written even when the result is null, so a successful attempt clears an earlier
    // message. The values below are passed untrimmed, unlike in ProviderEditorForm.
    errorState.value = validationError
    if (validationError != null) return
    // An edit keeps the existing id; a new profile gets a random UUID. supportsTools is true
    // for every agent mode except DISABLED. The Boolean that onSave returns is ignored here.
    onSave(
        ModelProfile.external(
            id = profile?.id ?: UUID.randomUUID().toString(),
            displayName = displayNameState.value,
            modelId = modelIdState.value,
            baseUrl = baseUrlState.value,
            endpointPath = endpointPathState.value,
            authMode = authModeState.value,
            authHeaderName = authHeaderNameState.value,
            reasoningFieldMode = reasoningModeState.value,
            streamingMode = streamingModeState.value,
            agentMode = agentModeState.value,
            supportsTools = agentModeState.value !=
                AgentCompatibilityMode.DISABLED,
            vendor = preset.vendor,
        ),
        apiKeyState.value,
        testChat,
    )
}

/**
 * Adds the editor's list items: header, guide, basic fields, an optional advanced section, then the
 * save row.
 */
fun LazyListScope.providerEditorItems(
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
    // Header item: the vendor badge beside the preset name and a fixed protocol caption.
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge falls back to the first letter of preset.name for vendors without an icon.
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
    // Guide header, title and body for the preset, the same trio ProviderEditorForm shows.
    item { SectionKicker(stringResource(R.string.models_api_guide_kicker)) }
    item { Text(preset.guideTitle(), style = MaterialTheme.typography.headlineSmall) }
    item { Text(preset.guideText(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Basic fields in order: name, key, model id, then the switch for the advanced section.
    item { displayNameField(displayName) }
    item { apiKeyField(apiKey, profile) }
    item { modelIdFields(preset, modelId) }
    item { advancedSettingsToggle(advanced) }
    // advanced.value is read inside the list builder, so flipping the switch re-runs the builder
    // and adds or removes the following items.
    if (advanced.value) {
        item { baseUrlField(baseUrl) }
        item { endpointPathField(endpointPath, baseUrl) }
        item { authModeField(authMode) }
        // This call adds its own items rather than being wrapped in item. The header name field is
        // included only while the current auth mode is CUSTOM_HEADER.
        ExternalProviderEditorSection(
            authMode.value == ApiAuthMode.CUSTOM_HEADER,
            authHeaderName,
            reasoningMode,
            streamingMode,
            agentMode,
        )
    }
    // The footer gets the same state objects. Named arguments mean the order here does not have to
    // match its parameter list.
    item {
        providerEditorFooter(
            errorState = error,
            displayNameState = displayName,
            baseUrlState = baseUrl,
            modelIdState = modelId,
            endpointPathState = endpointPath,
            authModeState = authMode,
            profile = profile,
            apiKeyState = apiKey,
            agentModeState = agentMode,
            preset = preset,
            authHeaderNameState = authHeaderName,
            reasoningModeState = reasoningMode,
            streamingModeState = streamingMode,
            onSave = onSave,
        )
    }
}

@Composable
private fun LazyItemScope.displayNameField(displayName: MutableState<String>) {
    // Input is cut to 40 characters, so pasting a 50-character name keeps only the first 40.
    OutlinedTextField(
        value = displayName.value,
        onValueChange = { displayName.value = it.take(40) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("名字") },
        singleLine = true
    )
}

@Composable
private fun LazyItemScope.apiKeyField(apiKey: MutableState<String>, editingProfile: ModelProfile?) {
    // The key is stored as typed with no trimming and is shown masked. The label tells an editing
    // user that a blank key keeps the existing one.
    OutlinedTextField(
        value = apiKey.value,
        onValueChange = { apiKey.value = it },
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
    // With listed models, a dropdown picks one of them, and the custom-model button clears modelId
    // to the empty string.
    if (preset.models.isNotEmpty()) {
        ChoiceDropdown(
            label = "模型 ID",
            value = modelId.value,
            choices = preset.models,
            onSelect = { modelId.value = it }
        )
        TextButton(
            onClick = { modelId.value = "" },
            content = { Text("自定义模型") }
        )
    }
    // Free-text entry when the preset lists no models or the model ID was cleared
    if (preset.models.isEmpty() || modelId.value.isEmpty()) {
        OutlinedTextField(
            value = modelId.value,
            onValueChange = { modelId.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("模型 ID") },
            placeholder = { Text("输入模型 ID") },
            singleLine = true
        )
    }
}

// Header row of the advanced settings section with a switch that toggles it.
@Composable
private fun LazyItemScope.advancedSettingsToggle(
    advanced: MutableState<Boolean>,
) {
    // The weighted column takes the remaining width, which pushes the switch to the end of the
    // row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title and a subtitle listing what the section covers: request address, auth, reasoning
        // and agent compatibility.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "",
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "请求地址、鉴权、思考与 Agent 兼容方式",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The switch writes the shared advanced state, which providerEditorItems reads to decide
        // which items to add.
        Switch(
            checked = advanced.value,
            onCheckedChange = { advanced.value = it },
        )
    }
}

@Composable
private fun LazyItemScope.baseUrlField(
    baseUrl: MutableState<String>,
) {
    // The base URL is stored as typed. Validation only checks that it is not blank.
    OutlinedTextField(
        value = baseUrl.value,
        onValueChange = { baseUrl.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Base URL") },
        singleLine = true,
    )
}

@Composable
private fun LazyItemScope.endpointPathField(
    endpointPath: MutableState<String>,
    baseUrl: MutableState<String>,
) {
    // The path is stored as typed. providerEditorSave rejects it unless it starts with '/'.
    OutlinedTextField(
        value = endpointPath.value,
        onValueChange = { endpointPath.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Endpoint path") },
        singleLine = true,
    )
    // Preview of the full request address built from base URL and endpoint path.
    Text(
        text = "${baseUrl.value.trimEnd('/')}/${endpointPath.value.trimStart('/')}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun LazyItemScope.authModeField(
    authMode: MutableState<ApiAuthMode>,
) {
    // The current mode and every choice are shown through ApiAuthMode.label, so the lookup below
    // matches on those same strings.
    val value: String = authMode.value.label()
    val choices: List<String> = ApiAuthMode.entries.map { mode -> mode.label() }
    // Maps the chosen label back to its auth mode; throws if no mode has that label.
    val select: (String) -> Unit = { selected ->
        authMode.value = ApiAuthMode.entries.first { mode -> mode.label() == selected }
    }
    // The dropdown is given an empty label here.
    ChoiceDropdown("", value, choices, select)
}

// Lazy list items of the provider editor for the auth header name, reasoning field mode,
// streaming mode and agent compatibility mode fields.
private fun LazyListScope.ExternalProviderEditorSection(
    showHeaderName: Boolean,
    authHeaderName: MutableState<String>,
    reasoningMode: MutableState<ReasoningFieldMode>,
    streamingMode: MutableState<StreamingMode>,
    agentMode: MutableState<AgentCompatibilityMode>
) {
    if (showHeaderName) item {
        // The placeholder is only shown, never stored. A cleared field keeps an empty header name
        // here; ModelProfile.external saves a blank one as "Authorization".
        OutlinedTextField(
            value = authHeaderName.value,
            onValueChange = { text ->
                authHeaderName.value = text
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Header 名称") },
            placeholder = { Text("Authorization") }
        )
    }

    // The selected label is mapped back to the reasoning mode with the same label, e.g. picking
    // "reasoning" sets REASONING.
    item {
        ChoiceDropdown(
            label = "思考内容字段",
            value = reasoningMode.value.label(),
            choices = ReasoningFieldMode.entries.map { it.label() },
            onSelect = { selected ->
                reasoningMode.value = ReasoningFieldMode.entries.first { it.label() == selected }
            }
        )
    }

    // Streaming labels map back the same way. AUTO's label mentions SSE but is a separate entry
    // from SSE.
    item {
        ChoiceDropdown(
            label = "流式响应",
            value = streamingMode.value.label(),
            choices = StreamingMode.entries.map { it.label() },
            onSelect = { selected ->
                streamingMode.value = StreamingMode.entries.first { it.label() == selected }
            }
        )
    }

    // Agent mode dropdown. Choosing the "关闭 Agent" label sets DISABLED, which providerEditorSave
    // turns into supportsTools = false.
    item {
        ChoiceDropdown(
            label = "Agent 兼容方式",
            value = agentMode.value.label(),
            choices = AgentCompatibilityMode.entries.map { it.label() },
            onSelect = { selected ->
                agentMode.value = AgentCompatibilityMode.entries.first { it.label() == selected }
            }
        )
        // Only OPENAI_TOOLS gets the tool-declaration note. ANAN_JSON and DISABLED both show the
        // JSON note.
        Text(
            if (agentMode.value == AgentCompatibilityMode.OPENAI_TOOLS)
                "将优先使用标准工具声明；不兼容时仍由 Anan 的本地工具路由保障操作。"
            else
                "Anan JSON 由本地校验器执行工具，兼容性最好。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

}

// Provider editor footer: the current error, a row with the two buttons that
// save the profile with or without a connection test, and a note beneath them.
@Composable
private fun LazyItemScope.providerEditorFooter(
    profile: ModelProfile?,
    preset: ExternalModelProviderPreset,
    displayNameState: MutableState<String>,
    baseUrlState: MutableState<String>,
    modelIdState: MutableState<String>,
    endpointPathState: MutableState<String>,
    authHeaderNameState: MutableState<String>,
    authModeState: MutableState<ApiAuthMode>,
    reasoningModeState: MutableState<ReasoningFieldMode>,
    streamingModeState: MutableState<StreamingMode>,
    agentModeState: MutableState<AgentCompatibilityMode>,
    apiKeyState: MutableState<String>,
    errorState: MutableState<String?>,
    onSave: (ModelProfile, String, Boolean) -> Boolean
) {
    // The error line is drawn only when errorState holds a message.
    // Otherwise nothing takes its place and the button row moves up.
    errorState.value?.let { error ->
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Two equal-weight buttons share the row, 10dp apart, top-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Plain save: the same validation and profile as the test button, but with testChat set to
        // false.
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
            Text("保存")
        }
        // Save plus connection test: it differs from the save button only in passing testChat =
        // true to onSave.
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
            Text("连接测试")
        }
    }
    // Note explaining that the test sends one short message and marks the model on success.
    Text(
        text = "连接测试只发送一条简短消息，成功后模型旁会显示绿色状态点。",
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Minimal dropdown: a labelled outlined button that opens a menu of strings. Each call site gets
 * its own expanded flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceDropdown(label: String, value: String, choices: List<String>, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(5.dp))
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank value shows a "please choose" placeholder instead of an empty button.
            Text(value.ifBlank { "请选择" }, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.KeyboardArrowDown, "展开$label", modifier = Modifier.size(22.dp))
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = AnanPopupShape,
            containerColor = ananPopupContainerColor(),
            tonalElevation = 0.dp,
        ) {
            // Each item reports its string and then closes the menu. Dismissing without a choice
            // leaves the value unchanged.
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(choice) },
                    onClick = { onSelect(choice); expanded = false },
                )
            }
        }
    }
}

/**
 * These labels are both display text and lookup keys for the dropdown handlers, so within each
 * enum they must stay distinct or first would always return the earlier mode.
 */
private fun ApiAuthMode.label(): String =
    when (this) {
        ApiAuthMode.BEARER -> "Bearer Token"
        ApiAuthMode.API_KEY_HEADER -> "api-key 请求头"
        ApiAuthMode.CUSTOM_HEADER -> "自定义请求头"
        ApiAuthMode.NONE -> "无需鉴权"
    }

/**
 * Two of the labels are the raw field names, and the other two are descriptions.
 */
private fun ReasoningFieldMode.label(): String =
    when (this) {
        ReasoningFieldMode.AUTO -> "自动识别"
        ReasoningFieldMode.REASONING_CONTENT -> "reasoning_content"
        ReasoningFieldMode.REASONING -> "reasoning"
        ReasoningFieldMode.NONE -> "不读取思考内容"
    }

/**
 * AUTO's label mentions SSE but remains a separate entry from SSE, so the two labels stay
 * distinct.
 */
private fun StreamingMode.label(): String =
    when (this) {
        StreamingMode.AUTO -> "自动（SSE）"
        StreamingMode.SSE -> "SSE 流式"
        StreamingMode.NON_STREAMING -> "非流式 JSON"
    }

/**
 * The agent labels mark OPENAI_TOOLS as recommended and ANAN_JSON as the compatible option.
 */
private fun AgentCompatibilityMode.label(): String =
    when (this) {
        AgentCompatibilityMode.ANAN_JSON -> "Anan JSON（兼容）"
        AgentCompatibilityMode.OPENAI_TOOLS -> "OpenAI Tools（推荐）"
        AgentCompatibilityMode.DISABLED -> "关闭 Agent"
    }
