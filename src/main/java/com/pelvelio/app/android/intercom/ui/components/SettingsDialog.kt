/*
 * Builds the settings dialog from two device facts read when it opens: whether the app is exempt
 * from battery optimization, and whether it is installed as a system app. It forwards these, with
 * every action callback, to a column content object drawn inside a card. That object is created
 * from the arguments and then called with the card's ColumnScope, and the two facts travel as
 * state holders rather than plain values. The other composables here are the rows and button
 * contents that such a dialog is assembled from.
 */
package com.pelvelio.app.android.intercom.ui.components

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.service.PowerManagerHelper
import com.pelvelio.app.android.intercom.ui.theme.AccentBlue
import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.BackgroundDark
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCard
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCardBorder
import com.pelvelio.app.android.intercom.ui.theme.TextMuted
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary

/**
 * Settings and backup dialog. Every action is a callback, so the dialog only triggers export,
 * import and provisioning and never performs them itself. onDismiss serves both the dialog's
 * dismiss request and the close icon.
 */
@Composable
fun SettingsDialog(
    simProfile: SimProfile?,
    serverUrl: String,
    onRequestNewSim: () -> Unit,
    onExportContacts: () -> Unit,
    onImportContacts: () -> Unit,
    onExportCallHistory: () -> Unit,
    onImportCallHistory: () -> Unit,
    onExportChats: () -> Unit,
    onImportChats: () -> Unit,
    onDismiss: () -> Unit,
    onExportSim: () -> Unit,
    onImportSim: () -> Unit,
    onExportAllData: () -> Unit,
    onImportAllData: () -> Unit
) {
    // The same context is used for both checks below and is handed to the content, so requests and
    // reads of the exemption go through one instance.
    val context = LocalContext.current
    // Both are read once when the dialog opens; the resilience card writes isDozeExempt back after
    // a request.
    val isDozeExempt = remember { mutableStateOf(PowerManagerHelper.isIgnoringBatteryOptimizations(context)) }
    // The flag test masks one bit: if flags has FLAG_SYSTEM set, the AND is non-zero and the value
    // is true, otherwise false. It is held as a MutableState because that is the type the
    // resilience card's constructor takes.
    val isSystem = remember {
        mutableStateOf((context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
    }

    // Dialog does not hide itself. A back press or outside tap only calls onDismiss, and the
    // dialog stays until the caller stops composing SettingsDialog.
    Dialog(onDismissRequest = onDismiss) {
        // The card's content lambda runs with a ColumnScope receiver, and that receiver is what
        // the trailing (this) passes on below.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = SurfaceCard),
            border = BorderStroke(1.dp, SurfaceCardBorder)
        ) {
            // The content object is built again from the current arguments whenever this lambda
            // recomposes, then called like a function with the card's ColumnScope. isDozeExempt
            // and isSystem go in as the holders themselves, so a write made through them is seen
            // by every reader of the same holder.
            SettingsDialogColumnContent(
                simProfile = simProfile,
                onRequestNewSim = onRequestNewSim,
                onExportContacts = onExportContacts,
                onImportContacts = onImportContacts,
                onExportCallHistory = onExportCallHistory,
                onImportCallHistory = onImportCallHistory,
                onExportChats = onExportChats,
                onImportChats = onImportChats,
                serverUrl = serverUrl,
                onClose = onDismiss,
                onExportSim = onExportSim,
                onImportSim = onImportSim,
                isDozeExempt = isDozeExempt,
                isSystem = isSystem,
                context = context,
                onExportAllData = onExportAllData,
                onImportAllData = onImportAllData
            )(this)
        }
    }
}

/**
 * One label/value line. Long values are cut to one line with an ellipsis.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    // Row measures the label, the spacer and the value in that order, each getting the width still
    // left, so the value is the one shortened when the line is too narrow. SpaceBetween puts any
    // spare width between them, keeping the value at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = TextMuted, fontSize = 12.sp)
        // Keeps at least 12dp between label and value even when the value takes the rest of the
        // row.
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            value,
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One backup type with its export and import buttons. Each button is described as
 * "Export <label>" / "Import <label>", since every row shows the same two button texts.
 */
@Composable
internal fun BackupRow(label: String, onExport: () -> Unit, onImport: () -> Unit) {
    // The two buttons keep their natural width, and the label, weighted 1, gets what remains after
    // them and the two 8dp gaps. On a 300dp row with 64dp buttons, the label has 300 - 128 - 16 =
    // 156dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(
            onClick = onExport,
            modifier = Modifier.semantics { contentDescription = "Export $label" },
            colors = ButtonDefaults.textButtonColors(contentColor = AccentCyan)
        ) {
            Text("Export", fontSize = 12.sp)
        }
        // Import differs from export only by its callback, accent colour and description.
        TextButton(
            onClick = onImport,
            modifier = Modifier.semantics { contentDescription = "Import $label" },
            colors = ButtonDefaults.textButtonColors(contentColor = AccentBlue)
        ) {
            Text("Import", fontSize = 12.sp)
        }
    }
}

/** Content of the close button in the dialog's title row. */
@Composable
internal fun SettingsCloseIcon() {
    // This icon is the button's whole content, so its description is the only label the close
    // button gets.
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
}

/** Content of the Export SIM button. */
@Composable
internal fun ExportSimButtonContent() {
    // The icon has no description because the text beside it already names the button. The same
    // holds for the two SIM button contents below.
    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Export SIM", fontSize = 12.sp)
}

/** Content of the Import SIM button. */
@Composable
internal fun ImportSimButtonContent() {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Import SIM", fontSize = 12.sp)
}

/** Content of the Request New SIM button. */
@Composable
internal fun RequestNewSimButtonContent() {
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Request New SIM", fontSize = 12.sp)
}

/**
 * The all-in-one backup card's two buttons: everything exported to one document, or one document
 * imported back.
 */
@Composable
internal fun AllDataBackupButtons(onExportAllData: () -> Unit, onImportAllData: () -> Unit) {
    // Both buttons are weighted 1 and split what is left after 12dp of padding on each side and
    // the 8dp gap. On a 300dp row each gets (300 - 24 - 8) / 2 = 134dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = onExportAllData,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentCyan, contentColor = BackgroundDark)
        ) {
            Text("Export All", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The import button uses the same accent as the export fill, with its border at half
        // opacity.
        OutlinedButton(
            onClick = onImportAllData,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentCyan),
            border = BorderStroke(1.dp, AccentCyan.copy(alpha = 0.5f))
        ) {
            Text("Import All", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
