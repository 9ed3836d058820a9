/*
 * Draws the microphone toggle icon, switching glyph and tint on isMicMuted: the crossed-out mic in
 * HangupRed when muted, the plain mic in TextPrimary otherwise, while the content description
 * stays "Mute" in both states.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.pelvelio.app.android.intercom.ui.theme.HangupRed
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary

@Composable
fun MuteIcon(isMicMuted: Boolean) {
    Icon(
        imageVector = if (isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
        contentDescription = "Mute",
        tint = if (isMicMuted) HangupRed else TextPrimary,
    )
}
