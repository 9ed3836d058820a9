/*
 * Draws the Chats tab and the open chat from state held by the activity's view model. Both screens
 * read view-model flows with collectAsState and turn taps into view-model calls, so neither keeps
 * its own copy of chat data. ChatsTab draws nothing while the view model reports an active chat
 * peer. ChatScreen takes the shared message list, keeps only the messages that isSamePeer matches
 * to the peer, and sorts them by time. It keeps the unsent draft for each peer and hands file,
 * photo and video picking to the activity. PresenceDot and formatTime render presence and time the
 * same way in both screens.
 */
package com.pelvelio.app.android.intercom.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.MainActivity
import com.pelvelio.app.android.intercom.MainViewModel
import com.pelvelio.app.android.intercom.chat.file.FileTransferProgress
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Content of the Chats tab: the conversations, newest first, with their unread counts and the
 * peer's presence; a tap opens the chat. Draws nothing while a chat is open, since the chat
 * screen covers the tab then.
 */
@Composable
fun ChatsTab(activity: MainActivity) {
    // Both screens in this file take the view model from the activity, so the tab and an open chat
    // read and change the same state.
    val viewModel = activity.viewModel
    val conversations by viewModel.chatConversations.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val presence by viewModel.peerPresenceMap.collectAsState()
    val activeChatPeerNumber by viewModel.activeChatPeerNumber.collectAsState()

    // The four state reads above run before this return. The tab therefore stays subscribed to
    // activeChatPeerNumber and draws the list again as soon as the value turns back to null.
    if (activeChatPeerNumber != null) return

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Chats",
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // These two buttons act on every conversation at once. The per-row counts and rows
            // below are read again from conversations whenever the view model updates that flow.
            IconButton(onClick = { viewModel.clearUnreadBadge() }) {
                Icon(Icons.Default.DoneAll, contentDescription = "Mark all read", tint = AccentCyan)
            }
            // There is no confirmation step. Once the view model empties conversations, the
            // empty-state text below takes the list's place.
            IconButton(onClick = { viewModel.clearAllChats() }) {
                Icon(Icons.Default.DeleteSweep, contentDescription = "Clear all chats", tint = HangupRed)
            }
        }

        if (conversations.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "No conversations yet", color = TextMuted, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // peerNumber is the item key, so it must be unique within conversations, because
                // Compose rejects duplicate keys in a lazy list. The key also keeps each row's
                // remembered name and presence with its peer when the order changes.
                items(conversations, key = { it.peerNumber }) { conversation ->
                    val peer = conversation.peerNumber
                    // Keyed on contacts, so the name is looked up again when the contact list
                    // changes. With no matching contact the row falls back to the raw number.
                    val name = remember(peer, contacts) { viewModel.resolveContact(peer)?.name }
                    // Keyed on the presence map for the same reason. The result may be null, which
                    // PresenceDot draws as unknown.
                    val online = remember(peer, presence) { viewModel.isPeerOnline(peer) }
                    ConversationRow(
                        title = name ?: peer,
                        lastMessage = conversation.lastMessage,
                        unreadCount = conversation.unreadCount,
                        online = online,
                        onOpen = { viewModel.openChatWith(peer) },
                        onDelete = { viewModel.clearChatWith(peer) }
                    )
                }
            }
        }
    }
}

/**
 * One card per conversation. A tap anywhere on the card opens the chat, and the trailing button
 * deletes it. Unread state shows as a bold title plus a count badge.
 */
@Composable
private fun ConversationRow(
    title: String,
    lastMessage: ChatMessage,
    unreadCount: Int,
    online: Boolean?,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    Surface(
        onClick = onOpen,
        shape = RoundedCornerShape(14.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, SurfaceCardBorder),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PresenceDot(online)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = if (unreadCount > 0) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = previewText(lastMessage),
                    color = TextMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // formatTime shows only hours and minutes, so a message from an earlier day shows
                // just its time of day, with no date.
                Text(text = formatTime(lastMessage.timestamp), color = TextMuted, fontSize = 11.sp)
                // The badge appears only for a positive count. A count of zero leaves just the
                // time in this column.
                if (unreadCount > 0) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .background(AccentCyan, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = unreadCount.toString(),
                            color = BackgroundDark,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete chat", tint = TextMuted)
            }
        }
    }
}

/**
 * Builds the one-line preview. A file message shows a clip and the file name, or the message text
 * when the name is null. Own messages gain a "You: " prefix; for example, an own file named
 * report.pdf gives "You: 📎 report.pdf".
 */
private fun previewText(message: ChatMessage): String {
    val body = if (message.isFile) "📎 ${message.fileName ?: message.text}" else message.text
    return if (message.isMine) "You: $body" else body
}

/**
 * Creates a new formatter on each call, using the device's default locale and time zone. HH is the
 * 24-hour clock, so a quarter past three in the afternoon shows as 15:15.
 */
private fun formatTime(timestamp: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))

/**
 * Green when the peer answered a probe, muted when it is known to be away, dim while unknown.
 */
@Composable
private fun PresenceDot(online: Boolean?) {
    val color: Color = when (online) {
        true -> CallGreen
        false -> TextMuted
        null -> SurfaceCardBorder
    }
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(color, CircleShape)
            .semantics {
                // The dot carries its meaning only by colour, so the same three states are spelled
                // out for accessibility services.
                contentDescription = when (online) {
                    true -> "Online"
                    false -> "Offline"
                    null -> "Presence unknown"
                }
            }
    )
}

/**
 * "40…" (provider 4 + "0" + user number) and the bare user number name the same user, as in
 * MainViewModel.setPeerPresence.
 */
private fun isSamePeer(a: String, b: String): Boolean {
    // Trimming first makes " 1234" and "1234" match.
    val x = a.trim()
    val y = b.trim()
    // An empty side never matches, so a message with a blank sender or peer field appears in no
    // chat.
    if (x.isEmpty() || y.isEmpty()) return false
    // Example: a = "401234" and b = "1234" give x == "40" + y, so the result is true. The check
    // runs in both directions, so argument order does not matter. Only one "40" prefix is bridged:
    // "40401234" does not match "1234".
    return x == y || x == "40$y" || y == "40$x"
}

/**
 * The open conversation with [peer]: header with presence, call buttons and back; the messages in
 * time order, mine on the right; the active file transfer; and the composer with attachments.
 */
@Composable
internal fun ChatScreen(activity: MainActivity, peer: String) {
    val viewModel = activity.viewModel
    val context = LocalContext.current
    val allMessages by viewModel.messages.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val presence by viewModel.peerPresenceMap.collectAsState()
    val activeTransfer by viewModel.activeFileTransfer.collectAsState()

    // These are the same lookups as in ChatsTab, recomputed when the peer, the contacts or the
    // presence map change.
    val peerName = remember(peer, contacts) { viewModel.resolveContact(peer)?.name }
    val online = remember(peer, presence) { viewModel.isPeerOnline(peer) }
    // Own messages carry the peer in peerNumber, received ones in senderNumber.
    val messages = remember(allMessages, peer) {
        // Scans every message of every conversation, but only when allMessages or peer change.
        // Sorting oldest first puts the newest message last, which the scroll effect below relies
        // on.
        allMessages
            .filter { isSamePeer(if (it.isMine) it.peerNumber else it.senderNumber, peer) }
            .sortedBy { it.timestamp }
    }
    // rememberSaveable keeps an unsent draft across configuration changes. Keying it on peer
    // starts an empty draft when another peer's chat is shown.
    var draft by rememberSaveable(peer) { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on the count, so it fires on entry and whenever a message is added or removed, jumping
    // without animation to the newest item. Changes that leave the count the same do not scroll.
    // The emptiness check avoids scrolling to index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = BackgroundDark) {
        // safeDrawingPadding keeps the header, the list and the composer clear of the system bars
        // and the on-screen keyboard, since this screen fills the window.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // The number becomes the subtitle only when a contact name has taken its place in the
            // title. An unnamed peer shows its number once, as the title.
            ChatHeader(
                title = peerName ?: peer,
                subtitle = if (peerName != null) peer else null,
                online = online,
                onBack = { viewModel.closeChat() },
                onAudioCall = { viewModel.startCall(peer, "audio") },
                onVideoCall = { viewModel.startCall(peer, "video") }
            )

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Message ids are the keys, so they must be unique within the filtered list.
                items(messages, key = { it.id }) { message ->
                    MessageBubble(
                        message = message,
                        onOpen = {
                            if (!viewModel.openFile(message)) {
                                Toast.makeText(context, "Cannot open file", Toast.LENGTH_SHORT).show()
                            }
                        },
                        onShare = {
                            if (!viewModel.shareFile(message)) {
                                Toast.makeText(context, "Cannot share file", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }

            // The active transfer is read from the view model as is, without reference to peer.
            activeTransfer?.let { transfer ->
                TransferCard(transfer = transfer, onCancel = { viewModel.cancelFileTransfer() })
            }

            ChatComposer(
                draft = draft,
                onDraftChange = { draft = it },
                onSend = {
                    if (draft.isNotBlank()) {
                        viewModel.sendChatMessage(peer, draft)
                        draft = ""
                    }
                },
                onAttachFile = {
                    activity.pendingFileRecipient = peer
                    activity.pickFileLauncher.launch("*/*")
                },
                onTakePhoto = { activity.launchCameraPhoto(peer) },
                onRecordVideo = { activity.launchCameraVideo(peer) }
            )
        }
    }
}

/**
 * The header shows presence twice: as the dot and, when it is known, as text. Back and both call
 * buttons only call back to ChatScreen.
 */
@Composable
private fun ChatHeader(
    title: String,
    subtitle: String?,
    online: Boolean?,
    onBack: () -> Unit,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit
) {
    Surface(color = SurfaceCard, border = BorderStroke(1.dp, SurfaceCardBorder)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
            }
            PresenceDot(online)
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // An unknown presence adds no status text, only the dim dot.
                val status = when (online) {
                    true -> "Online"
                    false -> "Offline"
                    null -> null
                }
                // Joins only the parts that exist. A named contact who is online gives "1234 •
                // Online", while an unnamed peer with unknown presence gives an empty string, and
                // the second line is then skipped.
                val line = listOfNotNull(subtitle, status).joinToString(" • ")
                if (line.isNotEmpty()) {
                    // Green only when online is true. Offline and unknown both use the muted
                    // colour.
                    Text(
                        text = line,
                        color = if (online == true) TextGreen else TextMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(onClick = onAudioCall) {
                Icon(Icons.Default.Call, contentDescription = "Audio call", tint = CallGreen)
            }
            IconButton(onClick = onVideoCall) {
                Icon(Icons.Default.VideoCall, contentDescription = "Video call", tint = AccentCyan)
            }
        }
    }
}

/**
 * Own messages sit on the right on the accent fill with no border. Received ones sit on the left
 * on the card colour with a border.
 */
@Composable
private fun MessageBubble(message: ChatMessage, onOpen: () -> Unit, onShare: () -> Unit) {
    val mine = message.isMine
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start
    ) {
        // The 4dp corner is the bottom corner on the sender's side: bottom end for own messages,
        // bottom start for received ones. widthIn caps each bubble at 280dp, so long text wraps
        // instead of spanning the row.
        Surface(
            shape = RoundedCornerShape(
                topStart = 14.dp,
                topEnd = 14.dp,
                bottomStart = if (mine) 14.dp else 4.dp,
                bottomEnd = if (mine) 4.dp else 14.dp
            ),
            color = if (mine) AccentBlue else SurfaceCard,
            border = if (mine) null else BorderStroke(1.dp, SurfaceCardBorder),
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            val textColor = if (mine) BackgroundDark else TextPrimary
            // Time and size text on own bubbles is the dark text colour at 70% opacity, so it
            // stays readable on the accent fill.
            val metaColor = if (mine) BackgroundDark.copy(alpha = 0.7f) else TextMuted
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (message.isFile) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.AutoMirrored.Filled.InsertDriveFile,
                            contentDescription = null,
                            tint = textColor,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Falls back to the message text when no file name is stored, matching
                        // previewText.
                        Text(
                            text = message.fileName ?: message.text,
                            color = textColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Text(
                        text = FileTransferProgress.formatBytes(message.fileSize),
                        color = metaColor,
                        fontSize = 12.sp
                    )
                    Row {
                        TextButton(onClick = onOpen) {
                            Text("Open", color = if (mine) BackgroundDark else AccentCyan)
                        }
                        TextButton(onClick = onShare) {
                            Text("Share", color = if (mine) BackgroundDark else AccentCyan)
                        }
                    }
                } else {
                    Text(text = message.text, color = textColor, fontSize = 15.sp)
                }
                // The time aligns to the bubble's end edge under both text and file content.
                Text(
                    text = formatTime(message.timestamp),
                    color = metaColor,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Shows direction, file name, a bar and the text from formatProgress. Cancel is passed straight
 * through to the caller.
 */
@Composable
private fun TransferCard(transfer: FileTransferProgress, onCancel: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, SurfaceCardBorder),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (transfer.isOutgoing) "Sending" else "Receiving",
                        color = TextMuted,
                        fontSize = 11.sp
                    )
                    Text(
                        text = transfer.fileName,
                        color = TextPrimary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                TextButton(onClick = onCancel) {
                    Text("Cancel", color = HangupRed)
                }
            }
            LinearProgressIndicator(
                progress = { transfer.percentage / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = AccentCyan,
                trackColor = SurfaceCardBorder
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = transfer.formatProgress(),
                color = TextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Holds no state: the draft lives in ChatScreen, and each button only calls back.
 */
@Composable
private fun ChatComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachFile: () -> Unit,
    onTakePhoto: () -> Unit,
    onRecordVideo: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onAttachFile) {
            Icon(Icons.Default.AttachFile, contentDescription = "Attach file", tint = TextMuted)
        }
        IconButton(onClick = onTakePhoto) {
            Icon(Icons.Default.PhotoCamera, contentDescription = "Take photo", tint = TextMuted)
        }
        IconButton(onClick = onRecordVideo) {
            Icon(Icons.Default.Videocam, contentDescription = "Record video", tint = TextMuted)
        }
        // maxLines = 4 lets the field grow to four lines before it scrolls. No IME action is set,
        // so sending happens only through the button.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            label = { Text("Message") },
            maxLines = 4,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onSend) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = AccentCyan)
        }
    }
}
