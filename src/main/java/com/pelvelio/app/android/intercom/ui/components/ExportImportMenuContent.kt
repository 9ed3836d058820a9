/*
 * Adds export and import items to a dropdown menu, and each item appears only when its callback is
 * non-null. Either click first closes the menu through the shared flag, then runs its callback.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ExportImportMenuContent(
    onExportContacts: (() -> Unit)?,
    onImportContacts: (() -> Unit)?,
    showMenu: MutableState<Boolean>
) {
    if (onExportContacts != null) {
        // The handler is keyed on the callback, so it is rebuilt only when a different callback
        // instance is passed in.
        DropdownMenuItem(
            text = { Text("Export Contacts") },
            onClick = remember(onExportContacts) {
                {
                    // The flag is cleared before the callback runs, so the menu is already marked
                    // closed whatever the callback then does.
                    showMenu.value = false
                    onExportContacts()
                }
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) }
        )
    }
    // Same pattern as export, with its own handler keyed on the import callback.
    if (onImportContacts != null) {
        DropdownMenuItem(
            text = { Text("Import Contacts") },
            onClick = remember(onImportContacts) {
                {
                    showMenu.value = false
                    onImportContacts()
                }
            },
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
        )
    }
}
