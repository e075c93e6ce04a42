package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ReasoningFieldMode
import com.meldator.anan.model.StreamingMode

// Lazy list items of the provider editor for the auth header name, reasoning field mode,
// streaming mode and agent compatibility mode fields.
private fun LazyListScope.ExternalProviderEditorSection(
    authHeaderName: MutableState<String>,
    reasoningMode: MutableState<ReasoningFieldMode>,
    streamingMode: MutableState<StreamingMode>,
    agentMode: MutableState<AgentCompatibilityMode>
) {
    item {
        // The placeholder is only shown, never stored. A cleared field keeps an empty header name,
        // and text is saved untrimmed.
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

    item {
        // The selected label is mapped back to its entry by text, so each ReasoningFieldMode label
        // must be distinct, or the first entry with that label wins.
        ChoiceDropdown(
            label = "思考内容字段",
            value = reasoningMode.value.label(),
            choices = ReasoningFieldMode.entries.map { it.label() },
            onSelect = { selected ->
                val next = ReasoningFieldMode.entries.first { it.label() == selected }
                reasoningMode.value = next
            }
        )
    }

    item {
        // The same label round-trip applies here: StreamingMode labels must be unique.
        ChoiceDropdown(
            label = "流式响应",
            value = streamingMode.value.label(),
            choices = StreamingMode.entries.map { it.label() },
            onSelect = { selected ->
                val next = StreamingMode.entries.first { it.label() == selected }
                streamingMode.value = next
            }
        )
    }

    item {
        // The same label round-trip applies here: AgentCompatibilityMode labels must be unique.
        ChoiceDropdown(
            label = "Agent 兼容方式",
            value = agentMode.value.label(),
            choices = AgentCompatibilityMode.entries.map { it.label() },
            onSelect = { selected ->
                val next = AgentCompatibilityMode.entries.first { it.label() == selected }
                agentMode.value = next
            }
        )
        // Reading agentMode.value here makes this hint update whenever a new mode is selected.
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
