/*
 * Builds the scrollable body of the settings dialog. It shows a header with a close button, the
 * current SIM identity with buttons to export, import or request a SIM, a resilience card, backup
 * and restore controls and the signaling server details. The class only holds the callbacks and
 * state it is given and passes them on to its child composables; clicking a button runs the
 * matching lambda and changes nothing here. The two MutableState values belong to the caller and
 * go straight into the resilience card, so any change they get there shows up for the caller too.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.ui.theme.AccentBlue
import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.BackgroundDark
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCardBorder
import com.pelvelio.app.android.intercom.ui.theme.TextMuted
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary
import com.pelvelio.app.android.intercom.ui.theme.WarningAmber

/**
 * Each constructor value is captured once per instance; a new instance is needed to show a changed
 * profile or URL, because the class holds no Compose state of its own.
 */
internal class SettingsDialogColumnContent(
    private val simProfile: SimProfile?,
    private val onRequestNewSim: () -> Unit,
    private val onExportContacts: () -> Unit,
    private val onImportContacts: () -> Unit,
    private val onExportCallHistory: () -> Unit,
    private val onImportCallHistory: () -> Unit,
    private val onExportChats: () -> Unit,
    private val onImportChats: () -> Unit,
    private val serverUrl: String,
    private val onClose: () -> Unit,
    private val onExportSim: () -> Unit,
    private val onImportSim: () -> Unit,
    private val isDozeExempt: MutableState<Boolean>,
    private val isSystem: MutableState<Boolean>,
    private val context: Context,
    private val onExportAllData: () -> Unit,
    private val onImportAllData: () -> Unit
) {
    /**
     * Called like a function with a ColumnScope; the whole layout is emitted by the inner Column
     * below.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // verticalScroll lets the many sections stay reachable when the dialog is shorter than its
        // content; the 20dp padding is inside the scroll, so it scrolls with the content.
        Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the title to the left edge and the close button to the right
            // edge.
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Settings & Backup", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onClose) { SettingsCloseIcon() }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("DEDICATED SIM IDENTITY", color = AccentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))

            // The safe calls fall back when either simProfile or its identity is null, so an
            // unprovisioned device still shows every row.
            val fullNumber = simProfile?.identity?.fullNumber ?: "Not provisioned"
            InfoRow(label = "Full Number", value = fullNumber)
            // Unlike the other identity rows, a missing provider ID shows a fixed literal and not
            // a dash.
            val providerId = simProfile?.identity?.providerId ?: "4"
            InfoRow(label = "Provider ID", value = providerId)
            val userNumber = simProfile?.identity?.userNumber ?: "-"
            InfoRow(label = "User Number", value = userNumber)
            // Shows at most the first 20 characters followed by "..."; a 64-character hex key
            // becomes its first 20 characters plus "...", and a shorter key is shown whole but
            // still gets "...". A null profile, crypto or key gives "-".
            val publicKey = simProfile?.crypto?.publicKeyHex?.take(20)?.let { "$it..." } ?: "-"
            InfoRow(label = "Public Key", value = publicKey)
            // These two rows are fixed text and are not read from simProfile.
            InfoRow(label = "Security", value = "Hardware KeyStore + AES-256 GCM")
            InfoRow(label = "Persistence", value = "Documents/PelveLio Backup")

            Spacer(modifier = Modifier.height(16.dp))
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // Modifier.weight(1f) on both buttons in this Row splits the width evenly between
                // export and import, after the 8dp gap.
                OutlinedButton(
                    onClick = onExportSim,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentCyan),
                    border = BorderStroke(1.dp, SurfaceCardBorder),
                    content = { ExportSimButtonContent() }
                )
                OutlinedButton(
                    onClick = onImportSim,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentBlue),
                    border = BorderStroke(1.dp, SurfaceCardBorder),
                    content = { ImportSimButtonContent() }
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Request-new-SIM spans the full width on its own line and uses the amber colour,
            // unlike the cyan and blue export and import buttons.
            OutlinedButton(
                    onClick = onRequestNewSim,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = WarningAmber),
                    border = BorderStroke(1.dp, SurfaceCardBorder),
                    content = { RequestNewSimButtonContent() }
            )

            Spacer(modifier = Modifier.height(20.dp))
            Text("AOSP & STANDBY RESILIENCE", color = AccentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundDark),
                border = BorderStroke(1.dp, SurfaceCardBorder)
            ) {
                // A new ResilienceCardContent is built on each recomposition and called with the
                // Card's ColumnScope. The caller's MutableState objects are handed over as they
                // are, not their current values, so the card can read them as they change.
                ResilienceCardContent(isDozeExempt, isSystem, context)(this)
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text("DATA BACKUP & RESTORE", color = AccentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text("Import or export your chats, contacts, and call history individually or all in one backup.", color = TextMuted, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(10.dp))

            // The all-data card has a faint cyan border (alpha 0.3) that sets it apart from the
            // per-category rows below.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundDark),
                border = BorderStroke(1.dp, AccentCyan.copy(alpha = 0.3f))
            ) {
                AllDataBackupButtons(
                    onExportAllData = onExportAllData,
                    onImportAllData = onImportAllData
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            // Each BackupRow pairs one data category with its own export and import callbacks; the
            // three calls differ only in label and lambdas.
            BackupRow(label = "Contacts", onExport = onExportContacts, onImport = onImportContacts)
            Spacer(modifier = Modifier.height(8.dp))
            BackupRow(label = "Call History", onExport = onExportCallHistory, onImport = onImportCallHistory)
            Spacer(modifier = Modifier.height(8.dp))
            BackupRow(label = "Chat Messages", onExport = onExportChats, onImport = onImportChats)

            Spacer(modifier = Modifier.height(20.dp))
            Text("SIGNALING SERVER", color = AccentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // serverUrl is shown as given, with no formatting or check.
            InfoRow(label = "Server URL", value = serverUrl)
            // The version and engine rows are fixed text, not read at runtime.
            InfoRow(label = "App Version", value = "v1.1.0 (Native WebRTC)")
            InfoRow(label = "Engine", value = "Native LibWebRTC + OkHttp")
        }
    }
}
