package com.meldator.anan.ui.model

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelVendor

/**
 * Shows the provider picker until a vendor is chosen, then the editor for that vendor's preset.
 * onSave receives the profile, a String and a Boolean.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExternalModelSetupScreen(
    initialProfile: ModelProfile?,
    onBack: () -> Unit,
    onSave: (ModelProfile, String, Boolean) -> Boolean,
) {
    // Keyed on the profile id so opening a different profile resets the chosen vendor. A LOCAL
    // profile has no external preset, so it starts on the provider picker.
    var selectedVendor by remember(initialProfile?.id) {
        mutableStateOf(initialProfile?.vendor?.takeIf { it != ModelVendor.LOCAL })
    }
    val editing = initialProfile != null
    // When adding a new model, back returns from the editor to the provider picker first.
    fun handleBack() {
        // When editing, back always leaves the screen, even from the editor, because there is no
        // picker step to return to.
        if (!editing && selectedVendor != null) selectedVendor = null else onBack()
    }
    // The system back gesture and the top-bar arrow share handleBack, so both follow the same
    // two-step rule.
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
        // Read into a local val so it can be smart-cast to non-null; a delegated state property
        // cannot be.
        if (vendor == null) {
            ProviderPicker(Modifier.padding(inner)) { selectedVendor = it }
        } else {
            ProviderEditor(
                modifier = Modifier.padding(inner),
                preset = ExternalModelProviderCatalog.forVendor(vendor),
                profile = initialProfile,
                onSave = onSave,
            )
        }
    }
}

@Composable
private fun ProviderPicker(modifier: Modifier, onSelect: (ModelVendor) -> Unit) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("选择模型来源", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "你的密钥仅用来与该服务商通信，不会传给安安。每个服务商都需要在它自己的网站开一把口令。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // One card per catalog preset, in catalog order. Tapping a card only records its vendor;
        // nothing is saved here.
        items(ExternalModelProviderCatalog.presets) { preset ->
            Card(onClick = { onSelect(preset.vendor) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Text(preset.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(preset.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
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
