/*
 * Compose screens layered over the main tabs for calls and chat. ActiveOverlays reads the view
 * model's state flows, decides which layers apply and stacks them in one Box: the chat, then at
 * most one of the incoming screen, the call screen or video stage, or the failure banner, then the
 * conference invitation. The call and incoming screens collect their own flows from MainViewModel
 * and send each user action straight back to it. callStatusText, formatCallDuration and
 * signalLevel turn call state and diagnostics into the texts and bar count shown.
 */
package com.pelvelio.app.android.intercom.ui.components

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.AppCallState
import com.pelvelio.app.android.intercom.CallParticipant
import com.pelvelio.app.android.intercom.MainActivity
import com.pelvelio.app.android.intercom.MainViewModel
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics
import com.pelvelio.app.android.intercom.ui.theme.*

/**
 * Everything drawn over the main screen's tabs: the open chat, then the call (calling, ringing,
 * connected or the video stage), the incoming call, a failure that outlived its call, and a
 * conference invitation on top. Draws nothing when none of them applies.
 */
@Composable
fun ActiveOverlays(activity: MainActivity) {
    // Each collectAsState subscribes this composable to a flow, so any change recomposes the
    // overlays.
    val viewModel = activity.viewModel
    val callState by viewModel.callState.collectAsState()
    val activeMediaType by viewModel.activeMediaType.collectAsState()
    val incomingCallInfo by viewModel.incomingCallInfo.collectAsState()
    val incomingConferenceInfo by viewModel.incomingConferenceInfo.collectAsState()
    val isVideoStageOpen by viewModel.isVideoStageOpen.collectAsState()
    val callFailureReason by viewModel.callFailureReason.collectAsState()
    val activeChatPeerNumber by viewModel.activeChatPeerNumber.collectAsState()

    // These are copied into plain vals so the null checks below can smart-cast; delegated state
    // properties cannot be smart-cast.
    val chatPeer = activeChatPeerNumber
    val incoming = incomingCallInfo
    val conference = incomingConferenceInfo
    val failure = callFailureReason

    // Both the INCOMING state and the caller info are required; the info's second and third items
    // are used as the number and the media type.
    val showIncoming = callState == AppCallState.INCOMING && incoming != null
    // Data sessions (chat, files, presence probes) never show a call screen.
    val showCall = isCallScreenState(callState) && activeMediaType != "data"
    // A failure raised before any call started (e.g. signaling not ready) leaves the state IDLE.
    val showFailureBanner = callState == AppCallState.IDLE && !failure.isNullOrBlank()

    // Returning before the full-size Box leaves nothing covering the tabs when no layer applies.
    if (chatPeer == null && !showIncoming && !showCall && !showFailureBanner && conference == null) return

    // Box children draw in order, with later ones covering earlier ones: chat, then the call
    // layer, then the conference invitation.
    Box(modifier = Modifier.fillMaxSize()) {
        if (chatPeer != null) {
            ChatScreen(activity, chatPeer)
        }

        // The branches are exclusive and checked in order: an incoming call hides the call screen,
        // and the failure banner shows only when neither applies. incoming is re-checked for the
        // smart cast.
        if (showIncoming && incoming != null) {
            IncomingCallScreen(
                viewModel = viewModel,
                callerNumber = incoming.second,
                mediaType = incoming.third
            )
        } else if (showCall) {
            // While open, the video stage replaces the plain call screen; toggleVideoStage,
            // available from either view, switches between the two.
            if (isVideoStageOpen) {
                // These flows are collected only inside this branch, so the subscriptions exist
                // just while the stage is shown.
                val activePeerNumber by viewModel.activePeerNumber.collectAsState()
                val contacts by viewModel.contacts.collectAsState()
                val callDuration by viewModel.callDuration.collectAsState()
                val isMicMuted by viewModel.isMicMuted.collectAsState()
                val callDiagnostics by viewModel.callDiagnostics.collectAsState()
                // Keyed on number and contacts, so the title re-resolves when either changes; with
                // no matching contact it falls back to the raw number.
                val title = remember(activePeerNumber, contacts) {
                    viewModel.resolveContact(activePeerNumber)?.name ?: activePeerNumber
                }
                // A failure reason takes the subtitle's place over the status text; every control
                // calls the view model directly.
                VideoStage(
                    title = title,
                    subtitle = failure ?: callStatusText(callState, callDuration),
                    level = signalLevel(callDiagnostics),
                    isMuted = isMicMuted,
                    isVideoOn = isVideoStageOpen,
                    diagnostics = callDiagnostics,
                    onSwitchCamera = { viewModel.switchCamera() },
                    onToggleMute = { viewModel.toggleMic() },
                    onToggleVideo = { viewModel.toggleVideoStage() },
                    onHangUp = { viewModel.endCall() },
                    onAnswer = { viewModel.acceptIncomingCall() },
                    manager = viewModel.webRtcManager
                )
            } else {
                CallScreen(viewModel, callState)
            }
        } else if (showFailureBanner && failure != null) {
            // align is available because this sits in the Box scope; it pins the banner to the top
            // instead of filling the screen.
            CallFailureBanner(failure, Modifier.align(Alignment.TopCenter))
        }

        // Drawn last, so the invitation sits above every other layer, including the incoming-call
        // screen.
        if (conference != null) {
            ConferenceInvitation(
                viewModel = viewModel,
                callerNumber = conference.second,
                mediaType = conference.third,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

/**
 * INCOMING is left out because the incoming screen handles it; any state not listed, IDLE
 * included, gives false.
 */
private fun isCallScreenState(state: AppCallState): Boolean =
    state == AppCallState.CALLING ||
        state == AppCallState.OUTGOING_DIALING ||
        state == AppCallState.RINGING ||
        state == AppCallState.CONNECTED

/**
 * "Calling…" until the peer rings, "Ringing…" while it does, then the elapsed time as mm:ss.
 */
internal fun callStatusText(state: AppCallState, durationSeconds: Int): String = when (state) {
    AppCallState.RINGING -> "Ringing…"
    // Any state other than RINGING and CONNECTED, OUTGOING_DIALING and IDLE included, falls to the
    // else branch.
    AppCallState.CONNECTED -> formatCallDuration(durationSeconds)
    else -> "Calling…"
}

/**
 * Minutes are not folded into hours: 125 gives "02:05" and 3725 gives "62:05".
 */
internal fun formatCallDuration(seconds: Int): String =
    String.format("%02d:%02d", seconds / 60, seconds % 60)

/**
 * Link quality as 0–4 bars from the polled diagnostics: 0 while none have arrived, fewer bars as
 * loss and jitter grow.
 */
private fun signalLevel(diagnostics: CallDiagnostics?): Int {
    // Null means no diagnostics have been polled yet, which shows as zero bars.
    if (diagnostics == null) return 0
    // Rows are tried top-down and both limits must hold. For example, 5 lost packets with 70 ms
    // jitter fails the 3-bar row on jitter and lands on 2 bars, while 0 lost with 45 ms jitter
    // gives 3.
    return when {
        diagnostics.packetsLost == 0L && diagnostics.jitterMs < 30.0 -> 4
        diagnostics.packetsLost < 10L && diagnostics.jitterMs < 60.0 -> 3
        diagnostics.packetsLost < 50L && diagnostics.jitterMs < 120.0 -> 2
        else -> 1
    }
}

/**
 * Full-screen call view for CALLING, RINGING and CONNECTED: the peer, the status or failure
 * reason, the participants and the controls.
 */
@Composable
private fun CallScreen(viewModel: MainViewModel, callState: AppCallState) {
    // The screen collects its own flows, so ActiveOverlays passes it only the view model and the
    // state.
    val activePeerNumber by viewModel.activePeerNumber.collectAsState()
    val activeMediaType by viewModel.activeMediaType.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val callDuration by viewModel.callDuration.collectAsState()
    val callFailureReason by viewModel.callFailureReason.collectAsState()
    val participants by viewModel.conferenceParticipants.collectAsState()
    val isMicMuted by viewModel.isMicMuted.collectAsState()
    val isSpeakerOn by viewModel.isSpeakerOn.collectAsState()

    // Null when no contact matches, in which case PeerHeading shows only the number.
    val peerName = remember(activePeerNumber, contacts) {
        viewModel.resolveContact(activePeerNumber)?.name
    }
    // Holds the draft number for the add-participant field; remember keeps it across
    // recompositions but not across a configuration change.
    var addNumber by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = BackgroundDark) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = if (activeMediaType == "video") "Video call" else "Audio call",
                color = TextMuted,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            PeerHeading(peerName, activePeerNumber, 28.sp)
            Spacer(modifier = Modifier.height(12.dp))
            // The status is green once connected and cyan while calling or ringing. Monospace
            // keeps the mm:ss digits from shifting as they change.
            Text(
                text = callStatusText(callState, callDuration),
                color = if (callState == AppCallState.CONNECTED) CallGreen else AccentCyan,
                fontSize = 18.sp,
                fontFamily = FontFamily.Monospace
            )
            // Shown beneath the status whenever a reason is set, even while connected.
            callFailureReason?.let { reason ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = reason,
                    color = HangupRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            // Only the heading depends on having participants; the list below is always laid out.
            if (participants.isNotEmpty()) {
                Text(
                    text = "Participants",
                    color = TextMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(6.dp))
            }
            // weight(1f) gives the list all remaining height, which keeps the add row and the
            // controls at the bottom even when the list is empty.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // callId is the item key, so each participant needs a distinct callId; lazy lists
                // reject duplicate keys.
                items(participants, key = { it.callId }) { participant ->
                    ParticipantRow(participant)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = addNumber,
                    onValueChange = { addNumber = it },
                    label = { Text("Add participant") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.weight(1f)
                )
                // The typed number is trimmed and ignored when empty; the field is cleared only
                // after the number has gone to addParticipantToCall.
                Button(
                    onClick = {
                        val number = addNumber.trim()
                        if (number.isNotEmpty()) {
                            viewModel.addParticipantToCall(number)
                            addNumber = ""
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue, contentColor = BackgroundDark)
                ) {
                    Text("Add")
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
            // SpaceEvenly spreads mute, speaker, video and the larger 64 dp hang-up button across
            // the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CallControlButton(onClick = { viewModel.toggleMic() }) {
                    MuteIcon(isMicMuted)
                }
                CallControlButton(onClick = { viewModel.toggleSpeaker() }) {
                    SpeakerIcon(isSpeakerOn)
                }
                // Calls toggleVideoStage; ActiveOverlays then shows the video stage for as long as
                // isVideoStageOpen is true.
                CallControlButton(onClick = { viewModel.toggleVideoStage() }) {
                    Icon(Icons.Default.Videocam, contentDescription = "Video", tint = TextPrimary)
                }
                IconButton(
                    onClick = { viewModel.endCall() },
                    modifier = Modifier.size(64.dp),
                    colors = IconButtonDefaults.iconButtonColors(containerColor = HangupRed, contentColor = TextPrimary)
                ) {
                    Icon(Icons.Default.CallEnd, contentDescription = "Hang up", modifier = Modifier.size(30.dp))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * One card per conference participant: a status dot and label, green once connected and amber
 * while connecting, beside the name and number.
 */
@Composable
private fun ParticipantRow(participant: CallParticipant) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, SurfaceCardBorder),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(if (participant.isConnected) CallGreen else WarningAmber, CircleShape)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank display name falls back to the number.
                Text(
                    text = participant.displayName.ifBlank { participant.peerNumber },
                    color = TextPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This line is added only when the number is non-blank and differs from the
                // display name.
                if (participant.displayName != participant.peerNumber && participant.peerNumber.isNotBlank()) {
                    Text(
                        text = participant.peerNumber,
                        color = TextMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            Text(
                text = if (participant.isConnected) "Connected" else "Connecting…",
                color = if (participant.isConnected) CallGreen else WarningAmber,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * A round 56 dp button with the shared control background; the caller supplies the icon.
 */
@Composable
private fun CallControlButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(56.dp),
        colors = IconButtonDefaults.iconButtonColors(containerColor = SurfaceCardHover)
    ) {
        content()
    }
}

/**
 * Full-screen ringing view for an incoming call: who calls, with which media, and the two answers.
 */
@Composable
private fun IncomingCallScreen(viewModel: MainViewModel, callerNumber: String, mediaType: String) {
    // The caller's contact name is re-resolved when contacts change; null leaves PeerHeading with
    // just the number.
    val contacts by viewModel.contacts.collectAsState()
    val callerName = remember(callerNumber, contacts) { viewModel.resolveContact(callerNumber)?.name }

    Surface(modifier = Modifier.fillMaxSize(), color = BackgroundDark) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Any media type other than "video" is announced as audio.
            Text(
                text = if (mediaType == "video") "Incoming video call" else "Incoming audio call",
                color = AccentCyan,
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            PeerHeading(callerName, callerNumber, 30.sp)
            Spacer(modifier = Modifier.height(48.dp))
            // Decline is added first, so it sits left of Accept; both reply through the view
            // model.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Button(
                    onClick = { viewModel.rejectIncomingCall() },
                    colors = ButtonDefaults.buttonColors(containerColor = HangupRed, contentColor = TextPrimary)
                ) {
                    // There is no content description because the text label beside the icon
                    // already names the button.
                    Icon(Icons.Default.CallEnd, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Decline")
                }
                Button(
                    onClick = { viewModel.acceptIncomingCall() },
                    colors = ButtonDefaults.buttonColors(containerColor = CallGreen, contentColor = BackgroundDark)
                ) {
                    Icon(Icons.Default.Call, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Accept")
                }
            }
        }
    }
}

/**
 * A call that arrived during a call: join it into the conference or turn it away.
 */
@Composable
private fun ConferenceInvitation(
    viewModel: MainViewModel,
    callerNumber: String,
    mediaType: String,
    modifier: Modifier = Modifier
) {
    val contacts by viewModel.contacts.collectAsState()
    val callerName = remember(callerNumber, contacts) { viewModel.resolveContact(callerNumber)?.name }

    // The caller's modifier comes first so its alignment applies; safeDrawingPadding keeps the
    // card clear of the system bars.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, AccentCyan),
        modifier = modifier
            .safeDrawingPadding()
            .padding(16.dp)
            .fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Conference invitation",
                color = AccentCyan,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            // With no contact this reads, for example, "123 is calling (video)", and the contact
            // name replaces the number when one is found; any other media type reads "audio".
            Text(
                text = "${callerName ?: callerNumber} is calling (${if (mediaType == "video") "video" else "audio"})",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(12.dp))
            // spacedBy with Alignment.End packs Reject and Join against the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                // These buttons answer through the view model's conference methods, which are
                // separate from the ones the incoming screen uses.
                Button(
                    onClick = { viewModel.rejectIncomingConference() },
                    colors = ButtonDefaults.buttonColors(containerColor = HangupRed, contentColor = TextPrimary)
                ) {
                    Text("Reject")
                }
                Button(
                    onClick = { viewModel.acceptIncomingConference() },
                    colors = ButtonDefaults.buttonColors(containerColor = CallGreen, contentColor = BackgroundDark)
                ) {
                    Text("Join")
                }
            }
        }
    }
}

/**
 * A red-bordered card holding only the reason. ActiveOverlays shows it while the state is IDLE and
 * the reason is non-blank, and it has no dismiss control of its own.
 */
@Composable
private fun CallFailureBanner(reason: String, modifier: Modifier = Modifier) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, HangupRed),
        modifier = modifier
            .safeDrawingPadding()
            .padding(16.dp)
            .fillMaxWidth()
    ) {
        Text(
            text = reason,
            color = HangupRed,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(12.dp)
        )
    }
}

/** A peer's contact name (or number) in large type, with the number beneath when a name is known. */
@Composable
private fun PeerHeading(name: String?, number: String, fontSize: TextUnit) {
    Text(
        text = name ?: number,
        color = TextPrimary,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    // Only a null name hides the number line; an empty but non-null name still counts as known
    // here.
    if (name != null) {
        Text(text = number, color = TextMuted, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    }
}
