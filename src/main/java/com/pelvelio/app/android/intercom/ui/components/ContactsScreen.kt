/*
 * Shows a contact list that the caller has already filtered, and keeps only UI state: the query,
 * whether the menu is open, the add flag and the contact being edited. Each change of the query
 * goes out through onSearch, and the caller answers by passing new items. Row buttons turn into
 * callbacks bound to their contact. The add button or a row's edit action opens ContactDialog. Its
 * Save and Delete call out first and then dismiss, and dismissing resets both dialog triggers.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.contacts.model.Contact
import com.pelvelio.app.android.intercom.ui.theme.AccentBlue
import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.CallGreen
import com.pelvelio.app.android.intercom.ui.theme.HangupRed
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCard
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCardBorder
import com.pelvelio.app.android.intercom.ui.theme.TextMuted
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary
import com.pelvelio.app.android.intercom.ui.theme.WarningAmber

/**
 * Contact list with search, the export/import menu and the add/edit dialog. Call and chat actions
 * hand over the contact's number, favourite and delete its id. onSave receives the contact being
 * edited (null for a new one), the name and the number, both trimmed and never blank.
 */
@Composable
fun ContactsScreen(
    items: List<Contact>,
    onAudioCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
    onTextChat: (String) -> Unit,
    onSave: (Contact?, String, String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSearch: (String) -> Unit,
    onImportContacts: () -> Unit,
    onExportContacts: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember is used, so the query, the menu and the dialog state are lost on a
    // configuration change, and the query starts empty each time the screen enters composition.
    val searchQuery = remember { mutableStateOf("") }
    val showMenu = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Non-null while a contact is being edited. Together with showAddDialog it decides whether
    // ContactDialog is shown.
    val selectedContactForEdit = remember { mutableStateOf<Contact?>(null) }

    // ClearSearchButton writes the state directly, so every change of the query, typed or cleared,
    // is reported from here.
    LaunchedEffect(searchQuery.value) {
        // Runs once on entry with the empty query and again on every change. The filtering happens
        // on the caller's side, which passes the result back as items.
        onSearch(searchQuery.value)
    }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search", color = TextMuted, maxLines = 1) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = TextMuted) },
                trailingIcon = { ClearSearchButton(searchQuery) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AccentCyan,
                    unfocusedBorderColor = SurfaceCardBorder,
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    cursorColor = AccentCyan
                )
            )
            // Opens the dialog in add mode, because selectedContactForEdit stays null.
            IconButton(onClick = { showAddDialog.value = true }) {
                Icon(Icons.Default.PersonAdd, contentDescription = "Add contact", tint = AccentCyan)
            }
            Box {
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More options", tint = TextPrimary)
                }
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false }
                ) {
                    ExportImportMenuContent(onExportContacts, onImportContacts, showMenu)
                }
            }
        }

        // items is already filtered, so only the query tells the two empty cases apart: a blank
        // query means there are no contacts at all, and any other query means nothing matched.
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (searchQuery.value.isBlank()) "No contacts yet" else "No matching contacts",
                    color = TextMuted,
                    fontSize = 14.sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The contact id is the key, so ids must be unique within items. The key keeps
                // each row's remembered avatar colour with its contact when a search reorders the
                // list.
                items(
                    count = items.size,
                    key = ItemKey({ it.id }, items),
                    contentType = ItemContentType(NullContentType, items)
                ) { index ->
                    val contact = items[index]
                    // Each button is bound to this row's contact here. The edit action receives
                    // selectedContactForEdit, the same state that decides below whether the dialog
                    // opens in edit mode.
                    ContactsScreenItem(
                        contact = contact,
                        onAudioCall = AudioCallAction(onAudioCall, contact),
                        onVideoCall = VideoCallAction(onVideoCall, contact),
                        onTextChat = TextChatAction(onTextChat, contact),
                        onToggleFavorite = ToggleFavoriteAction(onToggleFavorite, contact),
                        onEdit = EditContactAction(contact, selectedContactForEdit)
                    )
                }
            }
        }
    }

    // The dialog is composed after the list and outside the Column. AlertDialog draws in its own
    // window, so its place here does not affect the layout.
    val editing = selectedContactForEdit.value
    // If both triggers are set, editing wins: contact is non-null and the dialog opens in edit
    // mode.
    if (showAddDialog.value || editing != null) {
        // For a new contact the number starts empty; for an edit it starts with the stored number.
        // onDismiss clears both triggers, so Save, Delete and Cancel all close the dialog the same
        // way.
        ContactDialog(
            contact = editing,
            initialNumber = editing?.number ?: "",
            onSave = onSave,
            onDelete = onDelete,
            onDismiss = {
                showAddDialog.value = false
                selectedContactForEdit.value = null
            }
        )
    }
}

/**
 * One contact: avatar, name and number, then favourite, chat, video, audio and edit buttons.
 */
@Composable
fun ContactsScreenItem(
    contact: Contact,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onTextChat: () -> Unit,
    onToggleFavorite: () -> Unit,
    onEdit: () -> Unit
) {
    // A malformed stored colour falls back to the cyan accent instead of failing the row.
    val avatarColor = remember(contact.avatarColorHex) {
        // Any exception from parseColor, such as one for an unrecognised format, ends in the
        // fallback. Keying remember on the hex string parses each value once per row rather than
        // on every recomposition.
        try {
            Color(android.graphics.Color.parseColor(contact.avatarColorHex))
        } catch (e: Exception) {
            AccentCyan
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        border = BorderStroke(1.dp, SurfaceCardBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(40.dp).background(avatarColor.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The first character of the trimmed name, in upper case. A blank name leaves the
                // circle empty.
                Text(
                    contact.name.trim().take(1).uppercase(),
                    color = avatarColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    contact.name,
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    contact.number,
                    color = TextMuted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = onToggleFavorite, modifier = Modifier.size(36.dp)) {
                // A filled amber star marks a favourite; otherwise the button shows a muted
                // outline.
                Icon(
                    if (contact.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = "Favorite",
                    tint = if (contact.isFavorite) WarningAmber else TextMuted
                )
            }
            IconButton(onClick = onTextChat, modifier = Modifier.size(36.dp)) {
                Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Text chat", tint = AccentBlue)
            }
            IconButton(onClick = onVideoCall, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Videocam, contentDescription = "Video call", tint = AccentCyan)
            }
            IconButton(onClick = onAudioCall, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Call, contentDescription = "Audio call", tint = CallGreen)
            }
            IconButton(onClick = onEdit, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Edit, contentDescription = "Edit contact", tint = TextMuted)
            }
        }
    }
}

/**
 * Add/edit dialog. With a contact it edits that contact and offers Delete; without one it adds a
 * new contact, prefilled with initialNumber. Save stays disabled while the name or the number is
 * blank.
 */
@Composable
internal fun ContactDialog(
    contact: Contact?,
    initialNumber: String,
    onSave: (Contact?, String, String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on contact, so passing a different contact seeds the name again. The number is keyed
    // on both inputs for the same reason.
    val name = remember(contact) { mutableStateOf(contact?.name ?: "") }
    // The number field starts from initialNumber, not from contact.number. An edit shows the
    // stored number only because the caller passes it in.
    val number = remember(contact, initialNumber) { mutableStateOf(initialNumber) }
    // Recomputed on every recomposition from the current field values. Input made only of
    // whitespace counts as blank.
    val canSave = name.value.isNotBlank() && number.value.isNotBlank()
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = AccentCyan,
        unfocusedBorderColor = SurfaceCardBorder,
        focusedLabelColor = AccentCyan,
        unfocusedLabelColor = TextMuted,
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        cursorColor = AccentCyan
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceCard,
        title = {
            Text(
                if (contact == null) "New contact" else "Edit contact",
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                    colors = fieldColors
                )
                OutlinedTextField(
                    value = number.value,
                    onValueChange = { number.value = it },
                    label = { Text("Number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    colors = fieldColors
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (canSave) {
                        // This check repeats the button's enabled state. Values are trimmed on the
                        // way out, so "  Home " is saved as "Home". onSave runs before onDismiss,
                        // which then resets the caller's dialog state.
                        onSave(contact, name.value.trim(), number.value.trim())
                        onDismiss()
                    }
                },
                enabled = canSave
            ) {
                Text("Save", color = if (canSave) AccentCyan else TextMuted)
            }
        },
        dismissButton = {
            Row {
                // Delete is offered only in edit mode. It goes by id, with no confirmation step,
                // and then closes the dialog.
                if (contact != null) {
                    TextButton(onClick = {
                        onDelete(contact.id)
                        onDismiss()
                    }) {
                        Text("Delete", color = HangupRed)
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = TextMuted)
                }
            }
        }
    )
}
