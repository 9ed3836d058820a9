/*
 * Renders a compact three-row readout of call statistics from a nullable CallDiagnostics snapshot,
 * each row pairing a muted label with a value pushed to the far edge by SpaceBetween. A null
 * snapshot still draws every row, filled with placeholders and zeros, so the layout does not jump
 * when stats arrive.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.TextGreen
import com.pelvelio.app.android.intercom.ui.theme.TextMuted
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary
import com.pelvelio.app.android.intercom.ui.theme.WarningAmber
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics

@Composable
internal fun VideoStageDiagnostics(diagnostics: CallDiagnostics?) {

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Route:", color = TextMuted, fontSize = 11.sp)
            // Shows candidateType as given, falling back to "--" when either the snapshot or the
            // field is null.
            Text(
                diagnostics?.candidateType ?: "--",
                color = AccentCyan,
                fontSize = 11.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Traffic:", color = TextMuted, fontSize = 11.sp)
            // Integer division by 1024 truncates, so 1500 bytes reads as 1 KB and anything under
            // 1024 bytes reads as 0 KB.
            Text(
                "↓ ${(diagnostics?.bytesReceived ?: 0L) / 1024} KB  ↑ ${(diagnostics?.bytesSent ?: 0L) / 1024} KB",
                color = TextPrimary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Jitter / Loss:", color = TextMuted, fontSize = 11.sp)
            // toInt drops any fractional jitter, so 12.9 ms displays as 12 ms.
            Text(
                "${diagnostics?.jitterMs?.toInt() ?: 0} ms / ${diagnostics?.packetsLost ?: 0L} pkts",
                color = if ((diagnostics?.packetsLost ?: 0L) > 0L) WarningAmber else TextGreen,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
