/*
 * Chooses the Material 3 color scheme and a matching set of chat-specific extended colors, then
 * gives both to the content it wraps. When dynamic color is requested on Android 12 or newer, the
 * scheme comes from the device's wallpaper-based colors. Otherwise one of the two fixed schemes is
 * used. The extended colors depend only on the dark or light mode and are supplied through a
 * composition local, since MaterialTheme has no slots for them.
 */
package com.meldator.anan.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed light scheme used when dynamic color is off or unsupported; surface reuses the background
 * color, and both outline roles share one color.
 */
private val LightColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = Color.White,
    primaryContainer = LightSurface,
    onPrimaryContainer = LightOnBackground,
    // 亮度适配的次要色彩
    secondary = LightSecondary,
    onSecondary = Color.White,
    secondaryContainer = LightSurfaceVariant,
    onSecondaryContainer = LightOnSurface,
    tertiary = GradientPink,
    // 亮度适配的背景色
    background = LightBackground,
    onBackground = LightOnBackground,
    // 亮度适配的表面色彩
    surface = LightBackground,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurface,
    onSurfaceVariant = LightOnSurfaceVariant,
    // 边框色彩
    outline = LightOutline,
    outlineVariant = LightOutline
)

/**
 * Dark counterpart of the light scheme; onPrimary and onSecondary are literal colors instead of
 * named palette values.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = Color(0xFF062E6F),
    primaryContainer = DarkSurface,
    onPrimaryContainer = DarkOnBackground,
    // 亮度适配的次要色彩
    secondary = DarkSecondary,
    onSecondary = Color(0xFF381E72),
    secondaryContainer = DarkSurfaceVariant,
    onSecondaryContainer = DarkOnSurface,
    tertiary = GradientPink,
    // 亮度适配的背景色
    background = DarkBackground,
    onBackground = DarkOnBackground,
    // 亮度适配的表面色彩
    surface = DarkBackground,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurface,
    onSurfaceVariant = DarkOnSurfaceVariant,
    // 边框色彩
    outline = DarkOutline,
    outlineVariant = DarkOutline
)

/**
 * Readers that sit outside AnanTheme get this light-mode default. Because the local is static, a
 * new provided value recomposes the whole provided subtree rather than only the readers.
 */
val LocalExtendedColors = staticCompositionLocalOf {
    ExtendedColors(
        userBubble = LightUserBubble,
        aiBackground = LightAiBackground,
        thinkingBg = LightThinkingBg,
        thinkingBorder = LightThinkingBorder,
        gradientStart = GradientBlue,
        gradientEnd = GradientPurple,
        sendActive = LightSendActive,
        onSendActive = LightOnSendActive
    )
}

@Composable
fun AnanTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Below API 31, dynamicColor is ignored and selection falls through to the darkTheme
        // branches.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // 动态扩展颜色以亮度值
    val extendedColors = if (darkTheme) {
        // Extended colors follow darkTheme only, so a dynamic scheme is still paired with these
        // fixed values; the gradient ends are the same in both modes.
        ExtendedColors(
            userBubble = DarkUserBubble,
            aiBackground = DarkAiBackground,
            thinkingBg = DarkThinkingBg,
            thinkingBorder = DarkThinkingBorder,
            gradientStart = GradientBlue,
            gradientEnd = GradientPurple,
            sendActive = DarkSendActive,
            onSendActive = DarkOnSendActive
        )
    } else {
        // Same values as the LocalExtendedColors default.
        ExtendedColors(
            userBubble = LightUserBubble,
            aiBackground = LightAiBackground,
            thinkingBg = LightThinkingBg,
            thinkingBorder = LightThinkingBorder,
            gradientStart = GradientBlue,
            gradientEnd = GradientPurple,
            sendActive = LightSendActive,
            onSendActive = LightOnSendActive
        )
    }

    // The provider wraps MaterialTheme, so content can read both the color scheme and the extended
    // colors.
    CompositionLocalProvider(LocalExtendedColors provides extendedColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
