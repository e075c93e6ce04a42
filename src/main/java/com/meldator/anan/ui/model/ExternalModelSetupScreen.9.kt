package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ApiAuthMode
import com.meldator.anan.model.ReasoningFieldMode
import com.meldator.anan.model.StreamingMode
import com.meldator.anan.ui.theme.ananPopupContainerColor
import com.meldator.anan.ui.theme.ananPopupShape

/**
 * Labeled button that opens a menu of string choices. onSelect receives the chosen display string,
 * and the menu closes after any pick or dismissal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceDropdown(label: String, value: String, choices: List<String>, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(5.dp))
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank value shows a placeholder, and the weight pushes the arrow icon to the right
            // edge.
            Text(value.ifBlank { "请选择" }, modifier = Modifier.weight(1f))
            // The content description includes the label so that several dropdowns on one screen
            // can be told apart.
            Icon(Icons.Filled.KeyboardArrowDown, "展开$label", modifier = Modifier.size(22.dp))
        }
        // Zero tonal elevation keeps the popup color exactly as the theme sets it, with no
        // elevation tint.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = ananPopupShape,
            containerColor = ananPopupContainerColor(),
            tonalElevation = 0.dp,
        ) {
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
 * These `when`s have no else branch, so adding an enum constant won't compile until it gets a
 * label here.
 */
private fun ApiAuthMode.label(): String =
    when (this) {
        ApiAuthMode.BEARER -> "Bearer Token"
        ApiAuthMode.API_KEY_HEADER -> "api-key 请求头"
        ApiAuthMode.CUSTOM_HEADER -> "自定义请求头"
        ApiAuthMode.NONE -> "无需鉴权"
    }

private fun ReasoningFieldMode.label(): String =
    when (this) {
        ReasoningFieldMode.AUTO -> "自动识别"
        ReasoningFieldMode.REASONING_CONTENT -> "reasoning_content"
        ReasoningFieldMode.REASONING -> "reasoning"
        ReasoningFieldMode.NONE -> "不读取思考内容"
    }

private fun StreamingMode.label(): String =
    when (this) {
        StreamingMode.AUTO -> "自动（SSE）"
        StreamingMode.SSE -> "SSE 流式"
        StreamingMode.NON_STREAMING -> "非流式 JSON"
    }

private fun AgentCompatibilityMode.label(): String =
    when (this) {
        AgentCompatibilityMode.ANAN_JSON -> "Anan JSON（兼容）"
        AgentCompatibilityMode.OPENAI_TOOLS -> "OpenAI Tools（推荐）"
        AgentCompatibilityMode.DISABLED -> "关闭 Agent"
    }
