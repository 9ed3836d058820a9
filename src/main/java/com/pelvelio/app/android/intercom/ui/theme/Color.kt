/*
 * Fixed ARGB colour constants for the dark theme; Theme.kt maps several into the Material scheme,
 * while MuteIcon and SpeakerIcon use HangupRed, AccentCyan and TextPrimary directly.
 */
package com.pelvelio.app.android.intercom.ui.theme

import androidx.compose.ui.graphics.Color

// PelveLio dark theme
val BackgroundDark      = Color(0xFF0A0E17)
val SurfaceCard         = Color(0xFF131B2E)
val SurfaceCardBorder   = Color(0xFF263859)
val SurfaceCardHover    = Color(0xFF1A253A)
val AccentCyan          = Color(0xFF00F2FE)
val AccentBlue          = Color(0xFF4FACFE)
val CallGreen           = Color(0xFF00E676)
val HangupRed           = Color(0xFFFF5252)
val WarningAmber        = Color(0xFFFFAB00)
val TextPrimary         = Color(0xFFF0F4F8)
val TextMuted           = Color(0xFF8CA3BA)
/**
 * Holds the same value as CallGreen under a separate name.
 */
val TextGreen           = Color(0xFF00E676)
