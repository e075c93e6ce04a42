package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.meldator.anan.model.ApiAuthMode

// Header row of the advanced settings section with a switch that toggles it.
@Composable
private fun LazyItemScope.providerEditorLambda118Lambda117Lambda80(
    advanced: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
        Switch(
            checked = providerEditorLambda54(advanced),
            onCheckedChange = { providerEditorLambda55(advanced, it) },
        )
    }
}

@Composable
private fun LazyItemScope.providerEditorLambda118Lambda117Lambda83(
    baseUrl: MutableState<String>,
) {
    OutlinedTextField(
        value = providerEditorLambda33(baseUrl),
        onValueChange = { providerEditorLambda34(baseUrl, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Base URL") },
        singleLine = true,
    )
}

@Composable
private fun LazyItemScope.providerEditorLambda118Lambda117Lambda86(
    endpointPath: MutableState<String>,
    baseUrl: MutableState<String>,
) {
    OutlinedTextField(
        value = providerEditorLambda36(endpointPath),
        onValueChange = { providerEditorLambda37(endpointPath, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Endpoint path") },
        singleLine = true,
    )
    // Preview of the full request address built from base URL and endpoint path.
    Text(
        text = "${providerEditorLambda33(baseUrl).trimEnd('/')}/${providerEditorLambda36(endpointPath).trimStart('/')}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun LazyItemScope.providerEditorLambda118Lambda117Lambda91(
    authMode: MutableState<ApiAuthMode>,
) {
    val value: String = providerEditorLambda39(authMode).label()
    val choices: List<String> = ApiAuthMode.entries.map { mode -> mode.label() }
    // Maps the chosen label back to its auth mode; throws if no mode has that label.
    val select: (String) -> Unit = { selected ->
        providerEditorLambda40(authMode, ApiAuthMode.entries.first { mode -> mode.label() == selected })
    }
    ChoiceDropdown("", value, choices, select)
}
