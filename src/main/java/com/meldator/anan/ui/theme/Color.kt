/*
 * Holds the app's fixed theme palette: a light set and a dark set that match name for name
 * (background, surfaces, text, outline, chat bubble, thinking block, send button), followed by
 * gradient colors. Each value is a Compose Color built from a 0xAARRGGBB literal. Nothing here
 * chooses between light and dark.
 */
package com.meldator.anan.ui.theme

import androidx.compose.ui.graphics.Color

// ========================================
// Light Mode
// ========================================
val LightBackground = Color(0xFFF8F3E7)
val LightSurface = Color(0xFFFCF8EF)
val LightSurfaceVariant = Color(0xFFF1EBDD)
val LightPrimary = Color(0xFF4285F4)
val LightPrimaryVariant = Color(0xFF669DF6)
val LightSecondary = Color(0xFF9334E6)
val LightOnBackground = Color(0xFF29251F)
val LightOnSurface = Color(0xFF464037)
val LightOnSurfaceVariant = Color(0xFF6A6257)
val LightOutline = Color(0xFFD9D0C0)

// 聊天气泡 / 面板
val LightUserBubble = Color(0xFFE9E1F2)
/**
 * Same literal as LightSurface, so the AI panel shows no contrast against surfaces; changing one
 * does not update the other.
 */
val LightAiBackground = Color(0xFFFCF8EF)
// 思考块
val LightThinkingBg = Color(0xFFFEF7E0)
val LightThinkingBorder = Color(0xFFF9AB00)
// 发送按钮
val LightSendActive = Color(0xFFE0C8F2)
val LightOnSendActive = Color(0xFF4B2865)

// ========================================
// Dark Mode
// ========================================
val DarkBackground = Color(0xFF171512)
val DarkSurface = Color(0xFF211E19)
val DarkSurfaceVariant = Color(0xFF2C2821)
val DarkPrimary = Color(0xFF8AB4F8)
val DarkPrimaryVariant = Color(0xFFAECBFA)
val DarkSecondary = Color(0xFFC58AF9)
val DarkOnBackground = Color(0xFFF0E9DC)
val DarkOnSurface = Color(0xFFD7CFC1)
val DarkOnSurfaceVariant = Color(0xFFAAA194)
val DarkOutline = Color(0xFF4A4339)

// 聊天气泡 / 面板
val DarkUserBubble = Color(0xFF3A3046)
/**
 * Repeats the DarkSurface literal, mirroring how LightAiBackground matches LightSurface.
 */
val DarkAiBackground = Color(0xFF211E19)
// 思考块
val DarkThinkingBg = Color(0xFF2D2A1E)
/**
 * Same value as LightThinkingBorder, so the thinking-block border looks the same in both modes.
 */
val DarkThinkingBorder = Color(0xFFF9AB00)
// 发送按钮
val DarkSendActive = Color(0xFFCDB4E8)
val DarkOnSendActive = Color(0xFF321747)

// ========================================
// Gradient Colors
// ========================================
val GradientBlue = LightPrimary         // #4285F4
val GradientPurple = LightSecondary     // #9334E6
val GradientPink = Color(0xFFE64B8A)
val GradientGreen = Color(0xFF72C997)
val GradientCyan = Color(0xFF00BCD4)
