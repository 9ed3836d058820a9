/*
 * Builds one fixed Material 3 dark colour scheme from the Color.kt constants and wraps content in
 * it; no light or dynamic scheme is chosen, so the palette ignores the system setting.
 */
package com.pelvelio.app.android.intercom.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = AccentCyan,
    onPrimary            = BackgroundDark,
    secondary            = AccentBlue,
    onSecondary          = BackgroundDark,
    background           = BackgroundDark,
    onBackground         = TextPrimary,
    surface              = SurfaceCard,
    onSurface            = TextPrimary,
)

@Composable
fun PelveLioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
