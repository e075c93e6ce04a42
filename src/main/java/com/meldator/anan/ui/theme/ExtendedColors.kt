/*
 * Bundles the chat-specific roles, such as bubbles, thinking block, gradient ends and send button,
 * into one value per theme.
 */
package com.meldator.anan.ui.theme

import androidx.compose.ui.graphics.Color

data class ExtendedColors(
    val userBubble: Color,
    val aiBackground: Color,
    val thinkingBg: Color,
    val thinkingBorder: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val sendActive: Color,
    val onSendActive: Color
)
