/*
 * Draws the speaker toggle icon, switching glyph and tint on isSpeakerOn: the louder volume glyph
 * in AccentCyan when on, the lower one in TextPrimary when off; the auto-mirrored variants flip
 * for right-to-left layouts, and the description stays "Speaker".
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary

@Composable
fun SpeakerIcon(isSpeakerOn: Boolean) {
    Icon(
        imageVector = if (isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeDown,
        contentDescription = "Speaker",
        tint = if (isSpeakerOn) AccentCyan else TextPrimary,
    )
}
