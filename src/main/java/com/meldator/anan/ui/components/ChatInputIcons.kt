/*
 * Holds a shared composable lambda for the chat input's stop button. It draws a black 22 dp stop
 * icon with a Chinese content description for screen readers.
 */
package com.meldator.anan.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Internal, so the lambda can be passed as an icon slot only within this module.
 */
internal object ChatInputIcons {
    // Stop icon shown while a reply is being generated.
    internal val stopGenerationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Stop,
            contentDescription = "暂停生成",
            modifier = Modifier.size(22.dp),
            tint = Color.Black
        )
    }
}
