/*
 * Renders a status card body that reports background-resilience settings and offers buttons to
 * change them. Two MutableState flags passed in by the caller drive the text and layout. Reading
 * them inside invoke makes the card recompose whenever either flag changes. Tapping the exemption
 * button calls PowerManagerHelper and writes the re-queried status back into isDozeExempt. A true
 * value then hides that button and lets the auto-start button fill the row.
 */
package com.pelvelio.app.android.intercom.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.service.PowerManagerHelper
import com.pelvelio.app.android.intercom.ui.theme.CallGreen
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCardBorder
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary

/**
 * The card both reads and writes isDozeExempt, so any other holder of that same MutableState sees
 * the updated value after an exemption request.
 */
internal class ResilienceCardContent(
    private val isDozeExempt: MutableState<Boolean>,
    private val isSystem: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * Renders the card body. The ColumnScope argument is not read; layout comes from the Column
     * below.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // These two rows show fixed text and read no state.
            InfoRow(label = "Standby FGS", value = "Active • START_STICKY")
            InfoRow(label = "Keep-Alive Watchdog", value = "Active • 5-Min Exact Alarm")
            // Read once so the optimization row, the button's visibility and the outlined button's
            // width all agree within one composition.
            val isDozeExemptValue = isDozeExempt.value
            InfoRow(
                    label = "Battery Optimization",
                    value = if (isDozeExemptValue) "Unrestricted (Immune to Sleep)" else "Optimized (OS May Sleep)"
            )
            InfoRow(
                    label = "Platform Integration",
                    value = if (isSystem.value) "AOSP Privileged System App" else "Standard Android App"
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // The battery-optimization button is only shown while the app is not exempt yet
                if (!isDozeExemptValue) {
                    // Keyed on context, so the same lambda instance is reused across
                    // recompositions until the Context changes.
                    val onRequestExemption: () -> Unit = remember(context) {
                        {
                            PowerManagerHelper.requestIgnoreBatteryOptimizations(context)
                            // The status is re-queried right after the request rather than
                            // assumed. If the request has not taken effect by the time this line
                            // runs, the value stays false and the button remains visible.
                            isDozeExempt.value = PowerManagerHelper.isIgnoringBatteryOptimizations(context)
                        }
                    }
                    Button(
                            onClick = onRequestExemption,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CallGreen)
                    ) {
                        Text("Disable Battery Optimization", fontSize = 11.sp, textAlign = TextAlign.Center)
                    }
                }
                // Unlike the exemption button, this one is shown in both states.
                val onOpenAutoStart: () -> Unit = remember(context) {
                    { PowerManagerHelper.openOemAutoStartSettings(context) }
                }
                OutlinedButton(
                        onClick = onOpenAutoStart,
                        modifier = if (!isDozeExemptValue) Modifier.weight(1f) else Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextPrimary),
                        border = BorderStroke(1.dp, SurfaceCardBorder)
                ) {
                    Text("Auto-Start Settings", fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
