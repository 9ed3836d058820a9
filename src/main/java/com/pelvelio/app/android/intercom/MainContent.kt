/*
 * Builds the app's main screen in Compose. It reads the view model's flows and the activity's
 * missing-permission list as Compose state. It keeps its own UI state for the selected tab, the
 * dialed number, the contacts search and the open dialogs. It passes callbacks down to the top
 * bar, bottom bar, tab bodies and dialogs, and these callbacks lead back into the view model or
 * into the activity's export and import launchers. Exports first store their ExportType on the
 * activity and only then start the file-creation launcher.
 */
package com.pelvelio.app.android.intercom

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.backup.ExportType
import com.pelvelio.app.android.intercom.contacts.model.CallRecord
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.contacts.model.Contact
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.ui.components.ActiveOverlays
import com.pelvelio.app.android.intercom.ui.components.ChatsTab
import com.pelvelio.app.android.intercom.ui.components.ContactDialog
import com.pelvelio.app.android.intercom.ui.components.ContactsScreen
import com.pelvelio.app.android.intercom.ui.components.DialerPad
import com.pelvelio.app.android.intercom.ui.components.SettingsDialog
import com.pelvelio.app.android.intercom.ui.theme.AccentBlue
import com.pelvelio.app.android.intercom.ui.theme.AccentCyan
import com.pelvelio.app.android.intercom.ui.theme.BackgroundDark
import com.pelvelio.app.android.intercom.ui.theme.CallGreen
import com.pelvelio.app.android.intercom.ui.theme.HangupRed
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCard
import com.pelvelio.app.android.intercom.ui.theme.SurfaceCardBorder
import com.pelvelio.app.android.intercom.ui.theme.TextMuted
import com.pelvelio.app.android.intercom.ui.theme.TextPrimary
import com.pelvelio.app.android.intercom.ui.theme.WarningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The main screen: top bar, permissions banner, the four tabs (by EXTRA_NAV_TAB index 0 Dialer,
 * 1 Contacts, 2 Recents, 3 Chats) and, drawn last over everything, the chat/call overlays.
 */
@Composable
fun MainContent(activity: MainActivity) {
    val viewModel = activity.viewModel
    // Each collectAsState turns a flow into Compose state, so every new value emitted recomposes
    // the parts of this screen that read it.
    val simProfile by viewModel.simProfile.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val callHistory by viewModel.callHistory.collectAsState()
    val unreadCount by viewModel.unreadCount.collectAsState()
    val requestedTab by viewModel.requestedTab.collectAsState()
    // Read through a delegate from the activity's own state; an empty list hides the permissions
    // banner below.
    val missingPermissions by activity.missingPermissions

    // rememberSaveable keeps the tab and the dialed digits across configuration changes such as
    // rotation, while the settings flag, contacts query and add-contact number use plain remember
    // and start over then.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var showSettings by remember { mutableStateOf(false) }
    var dialedNumber by rememberSaveable { mutableStateOf("") }
    var contactsQuery by remember { mutableStateOf("") }
    // Number the add-contact dialog was opened with from the dialer; null while it is closed.
    var addContactNumber by remember { mutableStateOf<String?>(null) }

    // A tab asked for by an intent is selected once, then the request is cleared.
    LaunchedEffect(requestedTab) {
        // A null request leaves early; an index outside 0..3, such as 5, is not applied, but
        // clearRequestedTab is still called, so the request does not stay pending.
        val tab = requestedTab ?: return@LaunchedEffect
        if (tab in 0..3) selectedTab = tab
        viewModel.clearRequestedTab()
    }

    // Shared by the contacts screen and the add-contact dialog: a null contact means a new entry,
    // otherwise the existing contact is copied with the new name and number so its other fields
    // are kept.
    val saveContact: (Contact?, String, String) -> Unit = { contact, name, number ->
        if (contact == null) {
            viewModel.addContact(name, number)
        } else {
            viewModel.updateContact(contact.copy(name = name, number = number))
        }
    }
    // The order matters: pendingExportType is stored on the activity before the launcher starts,
    // so the type is already there when the launcher's result comes back; fileName is only the
    // suggested document name.
    val exportData: (ExportType, String) -> Unit = { type, fileName ->
        activity.pendingExportType = type
        activity.exportDataLauncher.launch(fileName)
    }
    // One import action serves every data type and asks the picker for the JSON MIME type.
    val importData: () -> Unit = { activity.importDataLauncher.launch("application/json") }

    // The outer Box lets the add-contact dialog, the settings dialog and the overlays stack on top
    // of the Scaffold.
    Box(modifier = Modifier.fillMaxSize().background(BackgroundDark)) {
        Scaffold(
            containerColor = BackgroundDark,
            topBar = {
                MainTopBar(
                    ownNumber = simProfile?.identity?.fullNumber,
                    connectionState = connectionState,
                    onOpenSettings = { showSettings = true }
                )
            },
            bottomBar = {
                MainBottomBar(
                    selectedTab = selectedTab,
                    unreadCount = unreadCount,
                    onSelect = { selectedTab = it }
                )
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The banner takes space only while at least one permission is missing, pushing
                // the tab body down.
                if (missingPermissions.isNotEmpty()) {
                    PermissionsBanner(
                        missingPermissions = missingPermissions,
                        onGrant = { activity.requestOrOpenSettings() }
                    )
                }
                // weight(1f) gives the tab body all the height left over after the optional
                // banner.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Index 3 and any other value fall to the else branch, so the chats tab is the
                    // default for anything but 0, 1 and 2.
                    when (selectedTab) {
                        0 -> {
                            // The contact list is a key along with the digits, so the matches are
                            // worked out again when the contacts change, not only when the number
                            // does.
                            val matchedContacts = remember(dialedNumber, contacts) {
                                viewModel.searchContacts(dialedNumber)
                            }
                            // Call, chat and join actions use the number handed back by the pad.
                            // onAddContact opens the dialog further down by setting
                            // addContactNumber. The provider id is an empty string until the SIM
                            // profile and its identity exist.
                            DialerPad(
                                dialedNumber = dialedNumber,
                                onNumberChange = { dialedNumber = it },
                                onAudioCall = { viewModel.startCall(it, "audio") },
                                onVideoCall = { viewModel.startCall(it, "video") },
                                onTextChat = { viewModel.openChatWith(it) },
                                onJoinCall = { viewModel.joinExistingCall(it) },
                                matchedContacts = matchedContacts,
                                myProviderId = simProfile?.identity?.providerId ?: "",
                                onAddContact = { addContactNumber = it }
                            )
                        }
                        1 -> {
                            // A blank query, empty or spaces only, shows the whole contact list;
                            // any other text shows the search results.
                            val items = remember(contactsQuery, contacts) {
                                if (contactsQuery.isNotBlank()) viewModel.searchContacts(contactsQuery) else contacts
                            }
                            ContactsScreen(
                                items = items,
                                onAudioCall = { viewModel.startCall(it, "audio") },
                                onVideoCall = { viewModel.startCall(it, "video") },
                                onTextChat = { viewModel.openChatWith(it) },
                                onSave = saveContact,
                                onToggleFavorite = { viewModel.toggleFavorite(it) },
                                onDelete = { viewModel.deleteContact(it) },
                                onSearch = { contactsQuery = it },
                                onImportContacts = importData,
                                onExportContacts = { exportData(ExportType.CONTACTS, "contacts.json") }
                            )
                        }
                        // Calling back reuses the record's own number and media type, so a video
                        // call is returned as a video call.
                        2 -> RecentsTab(
                            callHistory = callHistory,
                            onCallBack = { record -> viewModel.startCall(record.peerNumber, record.mediaType) },
                            onClear = { viewModel.clearCallHistory() }
                        )
                        else -> ChatsTab(activity)
                    }
                }
            }
        }

        // Shown whenever addContactNumber holds a number; contact = null makes saveContact add a
        // new entry, delete does nothing here, and dismissing sets the number back to null, which
        // hides the dialog.
        addContactNumber?.let { number ->
            ContactDialog(
                contact = null,
                initialNumber = number,
                onSave = saveContact,
                onDelete = {},
                onDismiss = { addContactNumber = null }
            )
        }

        // Every import action shares importData, and the exports differ only in ExportType and
        // suggested file name; the SIM has its own export and import launchers.
        if (showSettings) {
            SettingsDialog(
                simProfile = simProfile,
                serverUrl = viewModel.serverUrl,
                onRequestNewSim = { viewModel.requestNewSim() },
                onExportContacts = { exportData(ExportType.CONTACTS, "contacts.json") },
                onImportContacts = importData,
                onExportCallHistory = { exportData(ExportType.CALL_HISTORY, "call_history.json") },
                onImportCallHistory = importData,
                onExportChats = { exportData(ExportType.CHATS, "chats.json") },
                onImportChats = importData,
                onDismiss = { showSettings = false },
                onExportSim = { activity.exportSimLauncher.launch("sim.json") },
                onImportSim = { activity.importSimLauncher.launch("application/json") },
                onExportAllData = { exportData(ExportType.ALL, "full_backup.json") },
                onImportAllData = importData
            )
        }

        ActiveOverlays(activity)
    }
}

@Composable
private fun MainTopBar(
    ownNumber: String?,
    connectionState: ConnectionState,
    onOpenSettings: () -> Unit
) {
    // The when is used as a value, so it must cover every ConnectionState; a new state will not
    // compile until it gets a label and a color.
    val (stateLabel, stateColor) = when (connectionState) {
        ConnectionState.DISCONNECTED -> "Disconnected" to HangupRed
        ConnectionState.CONNECTING -> "Connecting…" to WarningAmber
        ConnectionState.CONNECTED -> "Connected" to AccentBlue
        ConnectionState.AUTHENTICATED -> "Authenticated" to CallGreen
    }
    // statusBarsPadding keeps the bar's content below the system status bar while the background
    // still fills the area behind it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SurfaceCard)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title column take the free width and pushes the settings button to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.app_name),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows "provisioning" until the SIM profile gives a full number; a long number is
                // cut to one line with an ellipsis.
                Text(
                    ownNumber ?: "provisioning",
                    color = AccentCyan,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.width(10.dp))
                // An 8 dp dot drawn in the same color as the state label next to it.
                Box(modifier = Modifier.size(8.dp).background(stateColor, CircleShape))
                Spacer(modifier = Modifier.width(4.dp))
                Text(stateLabel, color = stateColor, fontSize = 12.sp)
            }
        }
        // Only sets showSettings in MainContent, which then shows SettingsDialog.
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Default.Settings, contentDescription = "Settings", tint = TextPrimary)
        }
    }
}

@Composable
private fun MainBottomBar(
    selectedTab: Int,
    unreadCount: Int,
    onSelect: (Int) -> Unit
) {
    // A tab's place in this list is the index passed to onSelect and compared with selectedTab, so
    // it must stay in step with the when in MainContent.
    val tabs: List<Pair<String, ImageVector>> = listOf(
        "Dialer" to Icons.Default.Dialpad,
        "Contacts" to Icons.Default.Contacts,
        "Recents" to Icons.Default.History,
        "Chats" to Icons.AutoMirrored.Filled.Chat
    )
    NavigationBar(containerColor = SurfaceCard) {
        tabs.forEachIndexed { index, (label, icon) ->
            NavigationBarItem(
                selected = selectedTab == index,
                onClick = { onSelect(index) },
                icon = {
                    if (index == 3 && unreadCount > 0) {
                        // Only the Chats tab (index 3) gets a badge, and only while unreadCount is
                        // above zero; the number is shown in full, so 120 shows "120".
                        BadgedBox(badge = { Badge { Text(unreadCount.toString()) } }) {
                            Icon(icon, contentDescription = null)
                        }
                    } else {
                        Icon(icon, contentDescription = null)
                    }
                },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AccentCyan,
                    selectedTextColor = AccentCyan,
                    indicatorColor = AccentCyan.copy(alpha = 0.15f),
                    unselectedIconColor = TextMuted,
                    unselectedTextColor = TextMuted
                )
            )
        }
    }
}

@Composable
private fun PermissionsBanner(
    missingPermissions: List<String>,
    onGrant: () -> Unit
) {
    // Modifier order matters: the first padding leaves a margin outside the tinted background and
    // border, and the last padding puts space between the border and the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .background(WarningAmber.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, WarningAmber.copy(alpha = 0.5f)), RoundedCornerShape(10.dp))
            .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Warning, contentDescription = null, tint = WarningAmber, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Permissions needed", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Keeps only the part after the last dot of each permission, so
            // "android.permission.CAMERA" shows as "CAMERA"; a name with no dot is shown whole.
            Text(
                missingPermissions.joinToString(", ") { it.substringAfterLast('.') },
                color = TextMuted,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        TextButton(
            onClick = onGrant,
            colors = ButtonDefaults.textButtonColors(contentColor = WarningAmber)
        ) {
            Text("Grant", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun RecentsTab(
    callHistory: List<CallRecord>,
    onCallBack: (CallRecord) -> Unit,
    onClear: () -> Unit
) {
    // Remembered so one formatter serves every row instead of one per row; in an English locale a
    // timestamp shows as, for example, "Mar 4, 14:05".
    val timeFormat = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Call history",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Clears the whole history through the view model as soon as the icon is tapped.
            IconButton(onClick = onClear) {
                Icon(Icons.Default.DeleteSweep, contentDescription = "Clear history", tint = TextMuted)
            }
        }
        // An empty history shows a centered placeholder instead of the list.
        if (callHistory.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No calls yet", color = TextMuted, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by record id so they keep their identity when the list changes;
                // LazyColumn needs these keys to be unique.
                items(callHistory, key = { it.id }) { record ->
                    CallRecordRow(
                        record = record,
                        time = timeFormat.format(Date(record.timestamp)),
                        onClick = { onCallBack(record) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CallRecordRow(record: CallRecord, time: String, onClick: () -> Unit) {
    // Each call type gives an icon, a color and a label, and the label doubles as the icon's
    // content description.
    val (typeIcon, typeColor, typeLabel) = when (record.callType) {
        CallType.OUTGOING -> Triple(Icons.AutoMirrored.Filled.CallMade, CallGreen, "Outgoing")
        CallType.INCOMING -> Triple(Icons.AutoMirrored.Filled.CallReceived, AccentBlue, "Incoming")
        CallType.MISSED -> Triple(Icons.AutoMirrored.Filled.CallMissed, HangupRed, "Missed")
    }
    // Any media type other than exactly "video" is labelled Audio.
    val media = if (record.mediaType == "video") "Video" else "Audio"
    // Whole minutes and leftover seconds, zero-padded: 125 seconds gives "02:05", and 3725 gives
    // "62:05" because hours are not split out.
    val duration = "%02d:%02d".format(record.durationSeconds / 60, record.durationSeconds % 60)
    // clip comes before clickable so the ripple stays inside the rounded corners; a tap anywhere
    // on the card calls back.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = "Call back", onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        border = BorderStroke(1.dp, SurfaceCardBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(typeIcon, contentDescription = typeLabel, tint = typeColor, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the number when the stored name is blank; missed calls show the
                // name in red.
                Text(
                    record.peerName.ifBlank { record.peerNumber },
                    color = if (record.callType == CallType.MISSED) HangupRed else TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "$typeLabel • $media • $duration",
                    color = TextMuted,
                    fontSize = 12.sp
                )
            }
            // The time string is formatted by the caller with the tab's shared formatter.
            Text(time, color = TextMuted, fontSize = 11.sp)
        }
    }
}
