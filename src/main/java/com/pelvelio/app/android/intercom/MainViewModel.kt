/*
 * Connects the signaling socket, WebRTC peer connections, the Android Telecom framework and the
 * contacts, chat, file and backup managers, and exposes the combined state to the UI as
 * StateFlows. Server events arrive through SignalingListener and media events through
 * WebRtcEvents; together they move _callState between IDLE, CALLING, RINGING, INCOMING and
 * CONNECTED. Most teardowns end in resetCall, which records history and clears the shared call
 * fields. Short "data" sessions reuse the same call machinery to probe presence and to carry chat
 * text and files, with per-peer queues drained when a data channel opens. Coroutine jobs and a
 * main-thread Handler enforce the ring, answer, ICE-grace and auto-close deadlines.
 */
package com.pelvelio.app.android.intercom

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvelio.app.android.intercom.backup.BackupImportResult
import com.pelvelio.app.android.intercom.backup.BackupManager
import com.pelvelio.app.android.intercom.backup.ExportType
import com.pelvelio.app.android.intercom.chat.file.FileTransferManager
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.contacts.ContactsManager
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.contacts.model.Contact
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.service.CallForegroundService
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.signaling.SignalingClient
import com.pelvelio.app.android.intercom.signaling.SignalingListener
import com.pelvelio.app.android.intercom.sim.SimManager
import com.pelvelio.app.android.intercom.telecom.TelecomCallManager
import com.pelvelio.app.android.intercom.telecom.TelecomEventListener
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics
import com.pelvelio.app.android.intercom.webrtc.IceServerManager
import com.pelvelio.app.android.intercom.webrtc.WebRtcEvents
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Passes itself to WebRtcManager as its event receiver and registers itself as the application's
 * signaling listener in init, so both callback interfaces are handled in this class; onCleared
 * detaches the signaling and Telecom listeners again.
 */
class MainViewModel(application: Application) : AndroidViewModel(application), SignalingListener, WebRtcEvents {

    /**
     * The cast throws ClassCastException unless the process's Application is a
     * PelveLioApplication. The SIM manager, chat manager, file transfer manager and signaling
     * client are taken from it and are shared, while WebRtcManager, ContactsManager and
     * BackupManager are created anew for each ViewModel instance.
     */
    private val app = application as PelveLioApplication
    private val simManager: SimManager = app.simManager
    /**
     * Receives this ViewModel as its event sink, so local ICE candidates, ICE state changes and
     * data-channel traffic come back through the WebRtcEvents overrides further down.
     */
    val webRtcManager = WebRtcManager(application, this)
    val contactsManager = ContactsManager(application)
    val chatManager = app.chatManager
    /**
     * Built on the same ContactsManager and chat manager instances this ViewModel exposes, so
     * exports read, and imports write, the data behind the contacts and chat flows.
     */
    val backupManager = BackupManager(contactsManager, chatManager)
    val fileTransferManager = app.fileTransferManager
    val signalingClient: SignalingClient = app.signalingClient

    val contacts = contactsManager.contacts
    val callHistory = contactsManager.callHistory
    val activeFileTransfer = fileTransferManager.activeTransfer

    /**
     * Starts from whatever SIM is active when the ViewModel is created, which may be null; the
     * provisioning coroutine in init, importSimFromUri and requestNewSim replace it later.
     */
    private val _simProfile = MutableStateFlow(simManager.activeSim)
    val simProfile: StateFlow<SimProfile?> = _simProfile.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The call lifecycle: IDLE, CALLING (request sent), RINGING (peer is ringing), INCOMING (we
     * are ringing) and CONNECTED. Several handlers check for IDLE first and ignore late events for
     * a call that has already been reset.
     */
    private val _callState = MutableStateFlow(AppCallState.IDLE)
    val callState: StateFlow<AppCallState> = _callState.asStateFlow()

    private val _callFailureReason = MutableStateFlow<String?>(null)
    val callFailureReason: StateFlow<String?> = _callFailureReason.asStateFlow()

    /**
     * Null until a server call id is known. It is set by onCallRinging, onCallAccepted,
     * acceptIncomingCall, onRemoteOffer and incoming data sessions, and cleared by resetCall.
     */
    private val _activeCallId = MutableStateFlow<String?>(null)
    val activeCallId: StateFlow<String?> = _activeCallId.asStateFlow()

    /**
     * An empty string means no peer. resetCall puts it back to "", and resetCall only records call
     * history when this value is not empty.
     */
    private val _activePeerNumber = MutableStateFlow<String>("")
    val activePeerNumber: StateFlow<String> = _activePeerNumber.asStateFlow()

    /**
     * Holds "audio", "video" or "data". resetCall does not clear it, so it keeps the last
     * session's type until the next call or data session sets it; the auto-close checks depend on
     * that.
     */
    private val _activeMediaType = MutableStateFlow<String>("audio")
    val activeMediaType: StateFlow<String> = _activeMediaType.asStateFlow()

    /**
     * A triple of (callId, callerNumber, mediaType) while a normal call is ringing here. It is
     * cleared on accept, reject, cancellation and reset.
     */
    private val _incomingCallInfo = MutableStateFlow<Triple<String, String, String>?>(null)
    val incomingCallInfo: StateFlow<Triple<String, String, String>?> = _incomingCallInfo.asStateFlow()

    /**
     * Call legs shown under the call status. Outgoing entries start with placeholder ids
     * ("pending_…" or "conf_pending_…") and are replaced by the real call id when onCallAccepted
     * arrives.
     */
    private val _conferenceParticipants = MutableStateFlow<List<CallParticipant>>(emptyList())
    val conferenceParticipants: StateFlow<List<CallParticipant>> = _conferenceParticipants.asStateFlow()

    /**
     * Same (callId, callerNumber, mediaType) layout as incomingCallInfo, used for a second call
     * that arrives while a media call is already connected.
     */
    private val _incomingConferenceInfo = MutableStateFlow<Triple<String, String, String>?>(null)
    val incomingConferenceInfo: StateFlow<Triple<String, String, String>?> = _incomingConferenceInfo.asStateFlow()

    /**
     * Counts seconds through startCallTimer. A value of 0 also tells onCallAccepted that no timer
     * is running yet, and resetCall reads it as the recorded duration.
     */
    private val _callDuration = MutableStateFlow(0)
    val callDuration: StateFlow<Int> = _callDuration.asStateFlow()

    private val _isMicMuted = MutableStateFlow(false)
    val isMicMuted: StateFlow<Boolean> = _isMicMuted.asStateFlow()

    private val _isSpeakerOn = MutableStateFlow(false)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    private val _isVideoStageOpen = MutableStateFlow(false)
    val isVideoStageOpen: StateFlow<Boolean> = _isVideoStageOpen.asStateFlow()

    val messages = chatManager.messages
    val chatConversations = chatManager.conversations

    private val _activeChatPeerNumber = MutableStateFlow<String?>(null)
    val activeChatPeerNumber: StateFlow<String?> = _activeChatPeerNumber.asStateFlow()

    /**
     * Maps trimmed numbers, plus their "40"-prefixed or unprefixed twin, to online or offline. A
     * number missing from the map means its presence is unknown.
     */
    private val _peerPresenceMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val peerPresenceMap: StateFlow<Map<String, Boolean>> = _peerPresenceMap.asStateFlow()

    /**
     * Only written by setRequestedTab and clearRequestedTab; null means no tab switch is pending.
     */
    private val _requestedTab = MutableStateFlow<Int?>(null)
    val requestedTab: StateFlow<Int?> = _requestedTab.asStateFlow()
    /**
     * Holds at most one pending auto-close for a data session. scheduleDataSessionAutoClose
     * replaces it, and resetCall and a closed data channel cancel it.
     */
    private var dataSessionAutoCloseJob: Job? = null

    fun setRequestedTab(tab: Int) { _requestedTab.value = tab }
    fun clearRequestedTab() { _requestedTab.value = null }

    fun dismissMissedCallNotification(peerNumber: String) {
        try {
            val cleanNum = peerNumber.trim()
            val notificationManager = getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // hashCode() masked with 0x7FFF keeps 15 bits (0..32767), so ids fall in 4000..36767.
            // The same formula appears in acceptIncomingCall and onCallAccepted, and any failure
            // to reach the service is ignored.
            val notificationId = (cleanNum.hashCode() and 0x7FFF) + 4000
            notificationManager.cancel(notificationId)
        } catch (e: Exception) {}
    }

    /**
     * Copies the map before changing it because StateFlow only emits when the new value differs
     * from the old one, and changing the current map in place would not emit. For example, "40712"
     * also stores "712", and "712" also stores "40712". A bare "40" is too short for the first
     * branch and does start with "40", so only "40" itself is stored.
     */
    fun setPeerPresence(peerNumber: String, isOnline: Boolean) {
        val cleanNum = peerNumber.trim()
        if (cleanNum.isBlank()) return
        val currentMap = _peerPresenceMap.value.toMutableMap()
        currentMap[cleanNum] = isOnline
        // Also store the short/long "40"-prefixed variant so lookups match either format
        if (cleanNum.length > 3 && cleanNum.startsWith("40")) {
            currentMap[cleanNum.substring(2)] = isOnline
        } else if (!cleanNum.startsWith("40")) {
            currentMap["40$cleanNum"] = isOnline
        }
        _peerPresenceMap.value = currentMap
        Log.d("MainViewModel", "Updated presence for $cleanNum -> $isOnline")
    }

    /**
     * Returns null for blank input or an unknown number, so callers can tell "unknown" apart from
     * "offline". The exact key is tried first, then the twin key: "40712" falls back to "712", and
     * "712" falls back to "40712".
     */
    fun isPeerOnline(peerNumber: String?): Boolean? {
        if (peerNumber.isNullOrBlank()) return null
        val cleanNum = peerNumber.trim()
        val map = _peerPresenceMap.value
        return map[cleanNum] ?: map[if (cleanNum.length > 3 && cleanNum.startsWith("40")) cleanNum.substring(2) else "40$cleanNum"]
    }

    /**
     * Each call cancels the previous timer, so only the latest deadline counts. When it fires, the
     * session is ended only if it is still a data session and no file transfer is active, so an
     * ongoing transfer is never cut off. Outgoing sends use 2.5 s and incoming data sessions use 8
     * s.
     */
    private fun scheduleDataSessionAutoClose(delayMs: Long = 2500L) {
        dataSessionAutoCloseJob?.cancel()
        dataSessionAutoCloseJob = viewModelScope.launch {
            delay(delayMs)
            if (_activeMediaType.value == "data" && fileTransferManager.activeTransfer.value == null) {
                endCall()
            }
        }
    }

    /**
     * Time of the last presence probe started for each trimmed number. It is only written when a
     * data session is actually launched, so skipped checks do not refresh it.
     */
    private val lastPresenceCheckTime = ConcurrentHashMap<String, Long>()

    /**
     * Adds up unreadCount over all conversations. The Eagerly start keeps the total up to date
     * even while no collector is attached, and it starts at 0.
     */
    val unreadCount: StateFlow<Int> = chatManager.conversations
        .map { list -> list.sumOf { it.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Checks run in order: without authentication it only asks for a reconnect and returns; a peer
     * already in a connected call, or on an open data channel, is marked online at once; a peer
     * known to be online and probed less than 25 s ago is skipped unless force is set; otherwise,
     * and only while idle, a data session acts as the probe. Its outcome arrives later through
     * onIncomingCall, onCallRinging, onDataChannelStateChange or onCallFailed.
     */
    fun checkPeerOnlineStatus(peerNumber: String, force: Boolean = false) {
        val cleanNum = peerNumber.trim()
        if (cleanNum.isBlank()) return

        if (signalingClient.currentState != ConnectionState.AUTHENTICATED) {
            signalingClient.triggerInstantReconnect()
            return
        }

        // If already active in a dialog or connected data channel, it's definitely online
        if (_activePeerNumber.value == cleanNum && (_callState.value == AppCallState.CONNECTED || webRtcManager.isDataChannelOpen())) {
            setPeerPresence(cleanNum, true)
            return
        }

        val now = System.currentTimeMillis()
        val lastTime = lastPresenceCheckTime[cleanNum] ?: 0L
        // Skip re-probing within 25 seconds if the peer is already known to be online
        if (!force && isPeerOnline(cleanNum) == true && now - lastTime < 25000L) {
            return
        }

        // Probe presence by opening a data session; the peer auto-accepts it without ringing.
        if (_callState.value == AppCallState.IDLE) {
            // The time is stored before the session starts, so a second check within 25 s is
            // throttled even while the first probe is still in progress, provided the peer is
            // already marked online.
            lastPresenceCheckTime[cleanNum] = now
            startDataSession(cleanNum)
        }
    }

    /**
     * Called when the activity is resumed. It reconnects signaling and, if a chat is open, forces
     * a fresh presence probe for that chat's peer, because presence may have gone stale while the
     * app was in the background.
     */
    fun onActivityResumed() {
        signalingClient.triggerInstantReconnect()
        val active = _activeChatPeerNumber.value
        if (!active.isNullOrBlank()) {
            checkPeerOnlineStatus(active, force = true)
        }
    }

    // ---- Call diagnostics polling ----
    private var statsPollingJob: Job? = null

    /**
     * Null whenever no call is being polled; stopStatsPolling clears it so the UI does not keep
     * showing figures from the previous call.
     */
    private val _callDiagnostics = MutableStateFlow<CallDiagnostics?>(null)
    val callDiagnostics: StateFlow<CallDiagnostics?> = _callDiagnostics.asStateFlow()

    /**
     * The loop runs only while _callState is CONNECTED, so callers must set CONNECTED before
     * calling this; otherwise the loop ends at once. Each pass waits 1500 ms and then asks
     * WebRtcManager for a summary of the current call id, publishing the result through its
     * callback. When the state leaves CONNECTED the loop ends on its own.
     */
    private fun startStatsPolling() {
        statsPollingJob?.cancel()
        statsPollingJob = viewModelScope.launch {
            while (_callState.value == AppCallState.CONNECTED) {
                delay(1500)
                webRtcManager.getDiagnosticsSummary(_activeCallId.value) { diag ->
                    _callDiagnostics.value = diag
                }
            }
        }
    }

    /**
     * Cancels the polling coroutine and clears the published diagnostics; called from resetCall.
     */
    private fun stopStatsPolling() {
        statsPollingJob?.cancel()
        statsPollingJob = null
        _callDiagnostics.value = null
    }

    // Keep track of current active call type for history recording
    private var currentCallType: CallType = CallType.OUTGOING

    // Chat payloads and files queued per peer until a data channel to that peer opens
    private val pendingChatMessages = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()
    private val pendingFileTransfers = ConcurrentHashMap<String, CopyOnWriteArrayList<Uri>>()
    /**
     * Files already prepared from their URIs, waiting for a channel to the peer.
     * onDataChannelStateChange sends one at a time, and each completion triggers the next send.
     */
    private val pendingPreparedFiles = ConcurrentHashMap<String, CopyOnWriteArrayList<FileTransferManager.PreparedFile>>()

    /**
     * Read from the JVM system property "pelvelio.serverUrl", with a fallback default. It is used
     * for SIM provisioning in init and in requestNewSim.
     */
    var serverUrl: String = System.getProperty("pelvelio.serverUrl", "https://intercom.example")
    /**
     * Read from the "pelvelio.signalingUrl" system property, with a fallback default; only
     * connectSignaling uses it.
     */
    var signalingWsUrl: String = System.getProperty("pelvelio.signalingUrl", "wss://intercom.example")

    /**
     * Kept so stopCallTimer can remove exactly the runnable that startCallTimer posted.
     */
    private var callTimerRunnable: Runnable? = null
    /**
     * The deadline for an outgoing call or data session to be answered. It is cancelled by
     * onCallAccepted, handleCallFailure, endCall and resetCall.
     */
    private var outgoingTimeoutJob: Job? = null
    /**
     * The 30 s deadline for ringing here. Accept, reject, endCall, onCallAccepted and resetCall
     * cancel it.
     */
    private var incomingTimeoutJob: Job? = null
    /**
     * The call timer runs on the main looper, so _callDuration is always updated from the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ICE disconnect grace timers keyed by callId
    private val iceDisconnectJobs = ConcurrentHashMap<String, Job>()

    // ---- Network Callback for Auto-Switching (WiFi <-> Mobile Data) ----
    private val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Kept in a field so onCleared can unregister the same callback object that init registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        // Registered first so signaling events that arrive while the rest of init runs already
        // reach this ViewModel.
        app.activeSignalingListener = this
        
        // Synchronize MainViewModel connection state immediately with the global SignalingClient state
        _connectionState.value = signalingClient.currentState

        // Reconnect signaling and restart ICE whenever a network becomes available
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Runs for each network that satisfies the INTERNET request, so moving between WiFi
            // and mobile data triggers it. Signaling always reconnects. A connected call also gets
            // an ICE restart whose new offer is sent with the current media type, so the media can
            // move to the new network.
            override fun onAvailable(network: Network) {
                signalingClient.triggerInstantReconnect()
                if (_callState.value == AppCallState.CONNECTED) {
                    val callId = _activeCallId.value
                    if (callId != null) {
                        // Trigger ICE restart to preserve active call media on the new interface
                        webRtcManager.restartIce(callId) { offer ->
                            signalingClient.sendOffer(callId, offer.description, _activeMediaType.value)
                        }
                    }
                }
            }
        }
        try {
            // Only the INTERNET capability is required, so every transport type matches.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // networkCallback was assigned just above, so the !! cannot throw here. A failed
            // registration is only logged, and the ViewModel then works without automatic network
            // switching.
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e("MainViewModel", "Failed to register network callback", e)
        }

        // Register TelecomCallManager listener for system events (answer, reject, end, audio route, ringer silence)
        TelecomCallManager.listener = object : TelecomEventListener {
            // The Telecom callbacks ignore the callId they receive and act on _incomingCallInfo,
            // which accept and reject read themselves.
            override fun onAnswerCall(callId: String) {
                acceptIncomingCall()
            }
            override fun onRejectCall(callId: String) {
                rejectIncomingCall()
            }
            // Ignored while idle, so a system end that arrives after our own reset does not send a
            // second end over signaling.
            override fun onEndCall(callId: String?) {
                if (_callState.value != AppCallState.IDLE) {
                    endCall()
                }
            }
            // Only isMuted is applied: both the flow and the WebRTC microphone follow the mute
            // state reported by the system call surface.
            override fun onAudioRouteChanged(route: Int, isMuted: Boolean) {
                _isMicMuted.value = isMuted
                webRtcManager.setMicMuted(isMuted)
            }
            override fun onSilenceRinger() {
                // Call surface muted the ringer; silence our looping ringtone too.
                CallForegroundService.silenceRingtone(getApplication())
            }
        }

        // Signaling is connected only after the SIM has been provisioned or loaded and the phone
        // account registered, so the socket starts with the identity already available. A null SIM
        // skips the Telecom registration but still attempts the connection.
        viewModelScope.launch {
            val sim = simManager.getOrProvisionSim(serverUrl)
            _simProfile.value = sim
            
            // Register phone account in Telecom
            val fullNumber = sim?.identity?.fullNumber
            if (fullNumber != null) {
                TelecomCallManager.registerAccount(getApplication(), fullNumber)
            }
            
            connectSignaling()
        }
    }

    /**
     * The guard also prevents duplicate sockets when init, onActivityResumed and the SIM changes
     * all request a connection; importSimFromUri and requestNewSim disconnect first so this check
     * lets the new connection through.
     */
    fun connectSignaling() {
        // Only connect when not already authenticated or connecting, so an existing session isn't disrupted.
        if (signalingClient.currentState != ConnectionState.AUTHENTICATED &&
            signalingClient.currentState != ConnectionState.CONNECTING) {
            signalingClient.connect(signalingWsUrl)
        }
    }

    // ---- WebRTC Calling Flow ----

    fun startCall(targetNumber: String, mediaType: String) {
        // Without authentication, the call is retried once signaling is back: the coroutine polls
        // every 200 ms for up to 3000 ms (about 15 checks), then either calls startCall again or
        // reports a failure. While a media call is active, a new number is added as a conference
        // participant; an active data session is ended first. After that the state becomes
        // CALLING, Telecom is told about the call, audio routing is set, the answer timeout starts
        // and the request is sent.
        if (targetNumber.isBlank()) return
        
        if (signalingClient.currentState != ConnectionState.AUTHENTICATED) {
            // Signaling socket not connected yet. Force an instant reconnect and wait up to 3 seconds.
            signalingClient.triggerInstantReconnect(true)
            viewModelScope.launch {
                val startTime = System.currentTimeMillis()
                while (signalingClient.currentState != ConnectionState.AUTHENTICATED && System.currentTimeMillis() - startTime < 3000) {
                    delay(200)
                }
                if (signalingClient.currentState == ConnectionState.AUTHENTICATED) {
                    // Retry calling now that we are authenticated
                    startCall(targetNumber, mediaType)
                } else {
                    // Failed to connect within 3s: report the failure to the user
                    handleCallFailure("Connecting to Intercom Network. Please try again in a moment.")
                }
            }
            return
        }

        if (_callState.value != AppCallState.IDLE) {
            if (_activeMediaType.value != "data") {
                addParticipantToCall(targetNumber)
                return
            } else {
                endCall()
            }
        }
        // CALLING is set before anything else, because onCallRinging discards events that arrive
        // while the state is still IDLE.
        _activePeerNumber.value = targetNumber
        _activeMediaType.value = mediaType
        _callState.value = AppCallState.CALLING
        currentCallType = CallType.OUTGOING
        
        // Populate primary peer participant row under call status
        val resolved = resolveContact(targetNumber)
        // The "pending_" placeholder keeps endCall from sending an end for this entry, and
        // onCallAccepted later replaces it because it matches by peer number.
        _conferenceParticipants.value = listOf(
            CallParticipant(
                callId = "pending_" + System.currentTimeMillis().toString(),
                peerNumber = targetNumber,
                displayName = resolved?.name ?: targetNumber,
                mediaType = mediaType,
                isLocal = true,
                isConnected = false
            )
        )
        
        // Report the outgoing call to the Telecom system before signaling
        val uuid = "call_" + System.currentTimeMillis().toString()
        // The Telecom id is made separately from the current time; the server's call id is not
        // known until onCallRinging or onCallAccepted.
        TelecomCallManager.reportOutgoingCall(getApplication(), uuid, targetNumber, mediaType == "video")

        // Auto-dismiss any prior missed call notification for this peer (engaging again = handled)
        dismissMissedCallNotification(targetNumber)

        // The flow and WebRtcManager are both updated so the UI toggle matches the real audio
        // route from the start.
        if (mediaType == "video") {
            _isVideoStageOpen.value = true
            // Video calls default to speakerphone
            _isSpeakerOn.value = true
            webRtcManager.setSpeakerphone(true)
        } else {
            _isSpeakerOn.value = false
            webRtcManager.setSpeakerphone(false)
        }
        
        // Outgoing call timeout: 15s to reach ringing, then 30s more for an answer
        outgoingTimeoutJob?.cancel()
        // Timeline for an audio or video call: at 1.2 s ringback starts if the call is still
        // CALLING or RINGING; at 15 s a call still in CALLING is ended as unreachable; at 45 s (15
        // s + 30 s) a call still RINGING is ended as unanswered. A call that became CONNECTED
        // passes both checks, and onCallAccepted normally cancels the job earlier.
        outgoingTimeoutJob = viewModelScope.launch {
            // Start ringback after 1.2s if still in calling/ringing state and not data
            delay(1200)
            if ((_callState.value == AppCallState.CALLING || _callState.value == AppCallState.RINGING) && mediaType != "data") {
                com.pelvelio.app.android.intercom.telecom.RingbackPlayer.start(getApplication())
            }

            // 13.8s more (total 15s) to reach unreachable failure if stuck in CALLING
            delay(13800)
            if (_callState.value == AppCallState.CALLING) {
                // No 'ringing' signal within 15s: treat the peer as unreachable
                Log.w("MainViewModel", "Outgoing call to $targetNumber stayed in CALLING for 15s (receiver likely unreachable)")
                signalingClient.endCall(_activeCallId.value, targetNumber, "Cancelled") // as a hang-up does
                handleCallFailure("May be Unreachable")
                return@launch
            }

            // Wait 30s more for an answer if stuck in RINGING
            delay(30000)
            if (_callState.value == AppCallState.RINGING) {
                Log.w("MainViewModel", "Outgoing call to $targetNumber timed out after ringing (no answer)")
                signalingClient.endCall(_activeCallId.value, targetNumber, "Cancelled") // as a hang-up does
                handleCallFailure("No answer from $targetNumber")
            }
        }
        
        // The timeout job is assigned before the request goes out, so an acceptance that arrives
        // straight away still finds and cancels it.
        signalingClient.requestCall(targetNumber, mediaType)
    }

    /**
     * A lightweight call used to probe presence and carry chat or files. It does nothing unless
     * idle. Without authentication it only asks for a reconnect and drops the attempt, leaving any
     * queued payloads to onSimAuthSuccess. It adds no participant row, no Telecom entry and no
     * ringback.
     */
    fun startDataSession(targetNumber: String) {
        if (targetNumber.isBlank()) return
        if (_callState.value != AppCallState.IDLE) return

        if (signalingClient.currentState != ConnectionState.AUTHENTICATED) {
            signalingClient.triggerInstantReconnect(true)
            return
        }

        _activePeerNumber.value = targetNumber
        _activeMediaType.value = "data"
        _callState.value = AppCallState.CALLING
        currentCallType = CallType.OUTGOING
        
        // Short 5s timeout for data sessions (presence probes / short chats)
        outgoingTimeoutJob?.cancel()
        outgoingTimeoutJob = viewModelScope.launch {
            // A data session that is not accepted within 5 s is ended through endCall and
            // resetCall; probes do not wait for the 15 s and 45 s deadlines used by real calls.
            delay(5000)
            if (_callState.value == AppCallState.CALLING || _callState.value == AppCallState.RINGING) {
                Log.w("MainViewModel", "Data session timed out after 5s")
                endCall()
            }
        }
        
        signalingClient.requestCall(targetNumber, "data")
    }

    /**
     * Adds a conference leg over the same socket using the current call's media type. A number
     * already on the roster is ignored. The "conf_pending_" entry is replaced once onCallAccepted
     * reports this peer.
     */
    fun addParticipantToCall(targetNumber: String) {
        if (targetNumber.isBlank()) return
        val cleanNum = targetNumber.trim()
        val currentList = _conferenceParticipants.value
        if (currentList.any { it.peerNumber == cleanNum }) return

        val resolved = resolveContact(cleanNum)
        val newParticipant = CallParticipant(
            callId = "conf_pending_" + System.currentTimeMillis().toString(),
            peerNumber = cleanNum,
            displayName = resolved?.name ?: cleanNum,
            mediaType = _activeMediaType.value,
            isLocal = false,
            isConnected = false
        )
        // A new list is built so the StateFlow sees a different value and emits it.
        _conferenceParticipants.value = currentList + newParticipant

        // Send new signaling request on current WebSocket
        signalingClient.requestCall(cleanNum, _activeMediaType.value)
    }

    /**
     * The number is trimmed and passed to startCall as audio; during an active media call,
     * startCall routes it to addParticipantToCall.
     */
    fun joinExistingCall(targetNumber: String) {
        if (targetNumber.isBlank()) return
        startCall(targetNumber.trim(), "audio")
    }

    /**
     * Uses the SIM's userNumber, or an empty string when there is no SIM, as the key for
     * IceServerManager.
     */
    private fun getIceServers(): List<PeerConnection.IceServer> {
        val myNum = _simProfile.value?.identity?.userNumber ?: ""
        return IceServerManager.getIceServers(myNum)
    }

    /**
     * Takes the pending invitation apart as (callId, callerNumber, mediaType) and clears it so the
     * prompt goes away. The caller is added as a connected participant, and the roster goes out
     * over the current data channel. The media leg is set up later, when the caller's offer
     * arrives in onRemoteOffer.
     */
    fun acceptIncomingConference() {
        val conf = _incomingConferenceInfo.value ?: return
        val (callId, callerNumber, mediaType) = conf
        _incomingConferenceInfo.value = null

        // Add to participants
        val resolved = resolveContact(callerNumber)
        val p = CallParticipant(
            callId = callId,
            peerNumber = callerNumber,
            displayName = resolved?.name ?: callerNumber,
            mediaType = mediaType,
            isLocal = false,
            isConnected = true
        )
        // += on the list creates a new list, so the flow emits the extra participant.
        _conferenceParticipants.value += p

        // Accept signaling
        signalingClient.acceptCall(callId)

        // The caller offers on call-accepted, as for any call; onRemoteOffer answers it.

        // Broadcast updated roster
        broadcastConferenceRoster()
    }

    /**
     * Only the invitation is declined; the call already in progress continues unchanged.
     */
    fun rejectIncomingConference() {
        val conf = _incomingConferenceInfo.value ?: return
        signalingClient.rejectCall(conf.first, "Declined")
        _incomingConferenceInfo.value = null
    }

    /**
     * The list starts with our own full number ("Me" if there is no SIM), followed by each
     * participant's number, and count is the list length. For example, with two participants the
     * count is 3. Receivers skip their own number and add only the peers they have not seen. Any
     * JSON or send error is only logged.
     */
    private fun broadcastConferenceRoster() {
        val parts = _conferenceParticipants.value
        try {
            val participantsArray = JSONArray()
            val myNum = _simProfile.value?.identity?.fullNumber ?: "Me"
            participantsArray.put(myNum)
            for (p in parts) {
                participantsArray.put(p.peerNumber)
            }
            val payload = JSONObject().apply {
                put("type", "conference-roster")
                put("participants", participantsArray)
                put("count", participantsArray.length())
            }
            webRtcManager.sendTextMessage(payload.toString())
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error broadcasting conference roster", e)
        }
    }

    /**
     * Cancels the ring timeout before checking for a pending call, so a stale timer cannot reject
     * anything afterwards. The state becomes CONNECTED, the roster is replaced with the caller,
     * the service, timer and polling start, audio is routed, and acceptCall goes out last. The SDP
     * exchange starts when the caller's offer reaches onRemoteOffer.
     */
    fun acceptIncomingCall() {
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = null
        val incoming = _incomingCallInfo.value ?: return
        val callId = incoming.first
        val callerNumber = incoming.second
        val mediaType = incoming.third
        
        _activeCallId.value = callId
        _activePeerNumber.value = callerNumber
        _activeMediaType.value = mediaType
        _incomingCallInfo.value = null
        // CONNECTED must be set before startStatsPolling below, because that loop only runs while
        // the state is CONNECTED.
        _callState.value = AppCallState.CONNECTED
        currentCallType = CallType.INCOMING

        // Show the caller as the connected participant
        val peerNumber = callerNumber
        val pContact = resolveContact(peerNumber)
        _conferenceParticipants.value = listOf(
            CallParticipant(
                callId = callId,
                peerNumber = peerNumber,
                displayName = pContact?.name ?: peerNumber,
                mediaType = mediaType,
                isLocal = false,
                isConnected = true
            )
        )

        // The caller just reached us, so mark them online
        setPeerPresence(callerNumber, true)

        // Auto-dismiss any pending missed call notification for this peer
        try {
            val nm = getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel((callerNumber.hashCode() and 0x7FFF) + 4000)
        } catch (e: Exception) {}

        // Start the active call foreground service
        CallForegroundService.start(getApplication(), callerNumber, mediaType)
        // startCallTimer resets the count to zero first, so an incoming call's duration starts
        // from the moment it is accepted.
        startCallTimer()
        startStatsPolling()

        // Update Telecom system call state to ACTIVE
        TelecomCallManager.setCallActive(mediaType == "video")

        // Video calls open the stage, start the camera and use the speakerphone; audio calls turn
        // the speakerphone off.
        if (mediaType == "video") {
            _isVideoStageOpen.value = true
            // Video calls default to speakerphone
            webRtcManager.startLocalVideo()
            _isSpeakerOn.value = true
            webRtcManager.setSpeakerphone(true)
        } else {
            _isSpeakerOn.value = false
            webRtcManager.setSpeakerphone(false)
        }
        
        // Accept signaling - SDP negotiations begin when we receive the remote offer!
        signalingClient.acceptCall(callId)
    }

    /**
     * Reached from the user, from Telecom and from the 30 s timeout. Data sessions are never
     * recorded as missed calls. The state goes straight back to IDLE, and Telecom and the ringing
     * service are stopped.
     */
    fun rejectIncomingCall() {
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = null
        val incoming = _incomingCallInfo.value ?: return
        // Record missed call history + notification ONLY for real calls (not data sessions)
        val callerNum = incoming.second
        val pContact = resolveContact(callerNum)
        if (incoming.third != "data") {
            contactsManager.recordCall(callerNum, CallType.MISSED, incoming.third, 0)
            CallForegroundService.notifyMissedCall(getApplication(), callerNum, pContact?.name, incoming.third)
        }
        
        signalingClient.rejectCall(incoming.first)
        _incomingCallInfo.value = null
        _callState.value = AppCallState.IDLE

        // End the ringing call in Telecom too
        TelecomCallManager.endCall()

        // Stop receiver service if running
        CallForegroundService.stop(getApplication())
    }

    /**
     * Both timeout jobs are cancelled first so neither can fire during teardown. The main call id
     * is ended with "Ended" when connected and "Cancelled" otherwise; for example, hanging up
     * while RINGING sends "Cancelled". Other participant legs are then ended, and resetCall clears
     * local state regardless of what the server replies.
     */
    fun endCall() {
        outgoingTimeoutJob?.cancel()
        outgoingTimeoutJob = null
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = null
        val callId = _activeCallId.value
        val activePeer = _activePeerNumber.value
        val reason = if (_callState.value == AppCallState.CONNECTED) "Ended" else "Cancelled"
        signalingClient.endCall(callId, activePeer.ifBlank { null }, reason)

        // Fully tear down media legs
        _conferenceParticipants.value.forEach { p ->
            if (p.callId != callId && !p.callId.startsWith("pending")) {
                // Entries whose id starts with "pending" never received a server call id, so no
                // end is sent for them.
                signalingClient.endCall(p.callId, p.peerNumber, "Ended")
            }
        }
        
        // Immediately close local state
        resetCall()
    }

    /**
     * The tone plays for 1000 ms on the voice-call stream at volume 85. The generator is released
     * 200 ms after that so the tone can finish before release; an exception from the constructor
     * or from playback is only logged.
     */
    fun playOutgoingDialTone() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85)
            toneGen.startTone(ToneGenerator.TONE_SUP_DIAL, 1000)
            viewModelScope.launch {
                delay(1200)
                toneGen.release()
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error playing dial tone", e)
        }
    }

    /**
     * Same pattern as the dial tone: a 1200 ms beep, with the generator released at 1500 ms.
     */
    private fun playErrorTone() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 1200)
            // Release after tone finishes
            viewModelScope.launch {
                delay(1500)
                toneGen.release()
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error playing failure tone", e)
        }
    }

    /**
     * Stops the answer timeout and ringback at once. A data session resets silently because probes
     * should not disturb the user. For a real call, the reason is shown, an error tone plays, the
     * attempt is marked MISSED, and 3.5 s later the reason is cleared and resetCall records the
     * call and returns to IDLE.
     */
    fun handleCallFailure(reasonText: String) {
        Log.w("MainViewModel", "Call failure handled: $reasonText")
        outgoingTimeoutJob?.cancel()
        outgoingTimeoutJob = null
        com.pelvelio.app.android.intercom.telecom.RingbackPlayer.stop()

        if (_activeMediaType.value == "data") {
            resetCall()
            return
        }

        _callFailureReason.value = reasonText
        playErrorTone()

        // Record the failed attempt as a missed call
        val peer = _activePeerNumber.value
        if (peer.isNotBlank()) {
            currentCallType = CallType.MISSED // resetCall records it, once
        }

        // Display for 3.5s then reset to IDLE
        viewModelScope.launch {
            // The failure text stays on screen for these 3.5 s; resetCall also clears it, so an
            // earlier reset hides it sooner.
            delay(3500)
            _callFailureReason.value = null
            resetCall()
        }
    }

    /**
     * Shares this object's lock with onCallRinging, onRemoteOffer and handleIceTermination, so
     * those late events see either the whole call or the IDLE state after reset. It stops tones,
     * timers and jobs, records history, ends Telecom and the service, closes every WebRTC
     * connection, then clears every call field back to its idle value.
     */
    @Synchronized // signaling and ICE threads may end the same call at once
    private fun resetCall() {
        com.pelvelio.app.android.intercom.telecom.RingbackPlayer.stop()
        outgoingTimeoutJob?.cancel()
        outgoingTimeoutJob = null
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = null
        dataSessionAutoCloseJob?.cancel()
        dataSessionAutoCloseJob = null
        _callFailureReason.value = null

        // Record call in history (skip raw data session entries — they aren't real calls)
        val peer = _activePeerNumber.value
        // The duration is read before stopCallTimer sets it back to 0; reversing the order would
        // record every call with a duration of 0.
        val duration = _callDuration.value
        val media = _activeMediaType.value
        if (peer.isNotEmpty() && media != "data") {
            contactsManager.recordCall(peer, currentCallType, media, duration)
        }

        stopCallTimer()
        stopStatsPolling()

        // End call from Telecom system
        TelecomCallManager.endCall()

        // Stop receiver service if running
        CallForegroundService.stop(getApplication())

        _isVideoStageOpen.value = false
        // Closing all connections first means that ICE or data-channel events arriving afterwards
        // find no active call id, and handleIceTermination ignores them.
        webRtcManager.closeAll()
        _callState.value = AppCallState.IDLE
        _activeCallId.value = null
        _activePeerNumber.value = ""
        _incomingCallInfo.value = null
        _incomingConferenceInfo.value = null
        _conferenceParticipants.value = emptyList()
        // Pending ICE grace timers belong to connections that no longer exist, so they are
        // cancelled and the map is emptied for the next call.
        iceDisconnectJobs.values.forEach { it.cancel() }
        iceDisconnectJobs.clear()

        // The microphone is unmuted for the next call. Only the speaker flag is reset here; the
        // next call sets the real speakerphone route itself.
        _isMicMuted.value = false
        webRtcManager.setMicMuted(false)
        _isSpeakerOn.value = false
    }

    // ---- Contacts ----

    fun addContact(name: String, number: String, isFavorite: Boolean = false) {
        contactsManager.addContact(name, number, isFavorite = isFavorite)
    }

    fun updateContact(contact: Contact) {
        contactsManager.updateContact(contact)
    }

    fun deleteContact(id: String) {
        contactsManager.deleteContact(id)
    }

    fun toggleFavorite(id: String) {
        contactsManager.toggleFavorite(id)
    }

    fun clearCallHistory() {
        contactsManager.clearCallHistory()
    }

    /**
     * Returns the search result directly from ContactsManager rather than through a flow.
     */
    fun searchContacts(query: String): List<Contact> {
        return contactsManager.searchContacts(query)
    }

    // ---- Call Timer & Controls ----

    private fun startCallTimer() {
        // Posting the runnable runs it straight away, so the counter reads 1 at once and then
        // grows by one every 1000 ms. After about three seconds it reads 4. The runnable posts
        // itself again on each run until stopCallTimer removes it.
        _callDuration.value = 0
        callTimerRunnable = object : Runnable {
            override fun run() {
                _callDuration.value = _callDuration.value + 1
                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.post(callTimerRunnable!!)
    }

    /**
     * Removes the pending repost and sets the count to 0, which onCallAccepted reads as "timer not
     * running".
     */
    private fun stopCallTimer() {
        callTimerRunnable?.let { mainHandler.removeCallbacks(it) }
        callTimerRunnable = null
        _callDuration.value = 0
    }

    /**
     * The new value is applied to WebRTC first and then published, so the UI only shows a state
     * that has been sent to the track.
     */
    fun toggleMic() {
        val next = !_isMicMuted.value
        webRtcManager.setMicMuted(next)
        _isMicMuted.value = next
    }

    /**
     * The flow takes the route that WebRtcManager reports after toggling, instead of flipping its
     * own value.
     */
    fun toggleSpeaker() {
        val active = webRtcManager.toggleSpeaker()
        _isSpeakerOn.value = active
    }

    /**
     * Opening the stage starts local video; closing it only hides the stage and does not stop the
     * camera here.
     */
    fun toggleVideoStage() {
        _isVideoStageOpen.value = !_isVideoStageOpen.value
        if (_isVideoStageOpen.value) {
            webRtcManager.startLocalVideo()
        }
    }

    fun switchCamera() {
        webRtcManager.switchCamera()
    }

    // ---- Multimedia Chats ----

    fun openChatWith(peerNumber: String) {
        // Trims the number so the chat, the unread marking and the presence map all use the same
        // key. The conversation is marked read, and presence is refreshed with force, which can
        // start a data session when the app is idle.
        val cleanPeer = peerNumber.trim()
        _activeChatPeerNumber.value = cleanPeer
        chatManager.markConversationRead(cleanPeer)
        // Refresh presence for this peer so the online indicator is accurate
        checkPeerOnlineStatus(cleanPeer, force = true)
    }

    /**
     * With no active chat, isPeerMatching returns false, so every later incoming message posts a
     * system notification.
     */
    fun closeChat() {
        _activeChatPeerNumber.value = null
    }

    /**
     * Used wherever a display name is needed; the raw number is shown when this returns null.
     */
    fun resolveContact(number: String): Contact? {
        return contactsManager.getContactByNumber(number)
    }

    fun sendChatMessage(peerNumber: String, text: String) {
        // The message is added to the local chat first, so it appears even if delivery waits. If a
        // data channel is open and the peer is the active or a conference peer, the text goes
        // straight out, and a pure data session closes 2.5 s later. Otherwise the JSON is queued
        // for the peer, an unrelated data session is torn down, and a new session to this peer
        // starts when idle. The queue is flushed in onDataChannelStateChange.
        if (text.isBlank() || peerNumber.isBlank()) return
        
        // Trigger an instant reconnect if signaling is not authenticated
        if (signalingClient.currentState != ConnectionState.AUTHENTICATED) {
            signalingClient.triggerInstantReconnect(true)
        }
        
        // "Me" is the sender when no SIM identity exists yet; the roster and file code use the
        // same fallback.
        val myNum = _simProfile.value?.identity?.fullNumber ?: "Me"
        val cleanPeer = peerNumber.trim()
        
        // Add message locally
        chatManager.addMessage(myNum, cleanPeer, text.trim(), true)
        
        // A "chat-text" payload. The receiver takes the sender from the call's peer and reads only
        // "type" and "text" from this object.
        val payload = JSONObject().apply {
            put("type", "chat-text")
            put("sender", myNum)
            put("peer", cleanPeer)
            put("text", text.trim())
            put("timestamp", System.currentTimeMillis())
        }
        val rawPayload = payload.toString()
        
        if (webRtcManager.isDataChannelOpen() && 
            (_activePeerNumber.value == cleanPeer || _conferenceParticipants.value.any { it.peerNumber == cleanPeer })) {
            // Send directly if data channel is open for this peer or conference participant
            val sent = webRtcManager.sendTextMessage(rawPayload)
            Log.d("MainViewModel", "Direct sendTextMessage result: $sent")
            // A pure data session closes shortly after the text is sent
            if (_activeMediaType.value == "data") {
                scheduleDataSessionAutoClose(2500L)
            }
        } else {
            // Queue message and create WebRTC data session
            val queue = pendingChatMessages.getOrPut(cleanPeer) { CopyOnWriteArrayList() }
            // Queues are created on demand and are safe to use from several threads, because the
            // signaling, WebRTC and main threads all add to them or drain them.
            queue.add(rawPayload)
            
            // Close any active unrelated data session
            if (_activeMediaType.value == "data" && _callState.value != AppCallState.IDLE) {
                // The old data session is ended through signaling and the state set straight to
                // IDLE, without resetCall, so the startDataSession call below passes its idle
                // check at once.
                val oldCallId = _activeCallId.value
                webRtcManager.closePeerConnection()
                if (oldCallId != null) {
                    signalingClient.endCall(oldCallId)
                }
                _callState.value = AppCallState.IDLE
            }
            
            // During a media call the state is not idle, so the text only waits in the queue until
            // a data channel to this peer opens or until authentication succeeds while idle.
            if (_callState.value == AppCallState.IDLE) {
                startDataSession(cleanPeer)
            }
        }
    }

    /**
     * Sends to the peer of the open chat, or otherwise to the peer of the active call.
     */
    fun sendChatMessage(text: String) {
        val peer = _activeChatPeerNumber.value ?: _activePeerNumber.value ?: return
        sendChatMessage(peer, text)
    }

    /**
     * Follows the same direct-or-queue path as text. The file is prepared first, and a URI that
     * cannot be prepared ends the attempt with only a log entry. A direct send on a pure data
     * session ends the session one second after completion if no other transfer is active.
     */
    fun sendFile(peerNumber: String, uri: Uri) {
        if (peerNumber.isBlank()) return
        val myNum = _simProfile.value?.identity?.fullNumber ?: "Me"
        val cleanPeer = peerNumber.trim()
        val prepared = fileTransferManager.prepareFileForTransfer(uri)
        if (prepared == null) {
            Log.e("MainViewModel", "Could not prepare file for transfer from URI: $uri")
            return
        }

        if (webRtcManager.isDataChannelOpen() &&
            (_activePeerNumber.value == cleanPeer ||
                _conferenceParticipants.value.any { it.peerNumber == cleanPeer })
        ) {
            fileTransferManager.sendFile(cleanPeer, prepared, myNum, { t -> webRtcManager.sendTextMessage(t) },
                onProgress = { /* handled inside manager's activeTransfer flow */ },
                onComplete = { msg ->
                    if (_activeMediaType.value == "data") {
                        // The one-second wait gives a new transfer time to start before the
                        // session is closed; a transfer started in that window keeps the session
                        // open.
                        viewModelScope.launch {
                            delay(1000)
                            if (_activeMediaType.value == "data" && fileTransferManager.activeTransfer.value == null) {
                                endCall()
                            }
                        }
                    }
                }, onError = { err -> Log.e("MainViewModel", "File send failed: $err") })
        } else {
            // The prepared file waits for onDataChannelStateChange, which sends it once a channel
            // to this peer opens.
            val queue = pendingPreparedFiles.getOrPut(cleanPeer) { CopyOnWriteArrayList() }
            queue.add(prepared)
            
            // As in sendChatMessage, another data session is ended and the state forced to IDLE so
            // a session to this peer can start.
            if (_activeMediaType.value == "data" && _callState.value != AppCallState.IDLE) {
                val oldCallId = _activeCallId.value
                webRtcManager.closePeerConnection()
                if (oldCallId != null) {
                    signalingClient.endCall(oldCallId, _activePeerNumber.value, "Cancelled")
                }
                _callState.value = AppCallState.IDLE
            }
            
            if (_callState.value == AppCallState.IDLE) {
                startDataSession(cleanPeer)
            }
        }
    }

    /**
     * FileTransferManager builds the cancel message, and it is sent over the data channel, where
     * the receiver's "file-cancel" branch handles it.
     */
    fun cancelFileTransfer() {
        fileTransferManager.cancelActiveTransfer { cancelJson ->
            webRtcManager.sendTextMessage(cancelJson)
        }
    }

    /**
     * A non-blank filePath is used if that file still exists; only when filePath is blank is the
     * name looked up in the received-files folder. Returns false when neither gives an existing
     * file.
     */
    fun openFile(message: ChatMessage): Boolean {
        val file = if (!message.filePath.isNullOrBlank()) {
            File(message.filePath).takeIf { it.exists() }
        } else if (!message.fileName.isNullOrBlank()) {
            File(fileTransferManager.getReceivedFilesDir(), message.fileName).takeIf { it.exists() }
        } else null
        return if (file != null) {
            fileTransferManager.openFile(file)
        } else false
    }

    /**
     * Finds the file in the same way as openFile and returns false when nothing exists on disk.
     */
    fun shareFile(message: ChatMessage): Boolean {
        val file = if (!message.filePath.isNullOrBlank()) {
            File(message.filePath).takeIf { it.exists() }
        } else if (!message.fileName.isNullOrBlank()) {
            File(fileTransferManager.getReceivedFilesDir(), message.fileName).takeIf { it.exists() }
        } else null
        return if (file != null) {
            fileTransferManager.shareFile(file)
        } else false
    }

    fun clearChatWith(peerNumber: String) {
        chatManager.deleteConversation(peerNumber)
    }

    fun clearAllChats() {
        chatManager.clearAllChats()
    }

    /**
     * Marks read each conversation in the current snapshot; the unreadCount flow then adds up the
     * new counts.
     */
    fun clearUnreadBadge() {
        // Mark every conversation read so the unread counter is cleared
        for (convo in chatConversations.value) {
            chatManager.markConversationRead(convo.peerNumber)
        }
    }

    /**
     * Writes the backup JSON as UTF-8 to the URI the user picked; any exception while exporting or
     * writing returns false.
     */
    fun exportDataToUri(uri: Uri, type: ExportType): Boolean {
        return try {
            val jsonStr = backupManager.exportData(type)
            val outputStream = getApplication<Application>().contentResolver.openOutputStream(uri)
            outputStream?.use {
                it.write(jsonStr.toByteArray(Charsets.UTF_8))
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A URI that opens no stream yields an empty string for importData. A read error becomes a
     * failed result carrying the exception's message, or a fixed text when it has none.
     */
    fun importDataFromUri(uri: Uri): BackupImportResult {
        return try {
            val contentResolver = getApplication<Application>().contentResolver
            val inputStream = contentResolver.openInputStream(uri)
            val textJson = inputStream?.use {
                it.bufferedReader().readText()
            } ?: ""
            backupManager.importData(textJson)
        } catch (e: Exception) {
            e.printStackTrace()
            BackupImportResult(
                isSuccess = false,
                message = e.localizedMessage ?: "Failed to read file"
            )
        }
    }

    /**
     * connectSignaling skips connecting while the client reports AUTHENTICATED or CONNECTING,
     * which is why it disconnects first, so the socket can sign in again with the newly imported
     * SIM.
     */
    fun importSimFromUri(uri: Uri): Boolean {
        val result = simManager.importSimFromUri(uri)
        if (result) {
            _simProfile.value = simManager.activeSim
            signalingClient.disconnect() // sign in again, as the imported SIM
            connectSignaling()
        }
        return result
    }

    fun exportSimToUri(uri: Uri): Boolean {
        return simManager.exportSimToUri(uri)
    }

    /**
     * Provisioning runs in a coroutine. The profile and the signaling session change only when a
     * new SIM comes back; a null result leaves everything as it was.
     */
    fun requestNewSim() {
        viewModelScope.launch {
            val newSim = simManager.provisionNewDedicatedSim(serverUrl)
            if (newSim != null) {
                _simProfile.value = newSim
                signalingClient.disconnect()
                connectSignaling()
            }
        }
    }

    // SignalingListener Implementations

    override fun onConnectionStateChanged(state: ConnectionState) {
        // Mirrors every state the client reports; the auth callbacks below can override it.
        _connectionState.value = state
    }

    override fun onSimChallenge(nonce: String, timestamp: Long) {}

    /**
     * After authentication, the open chat's presence is refreshed. If the app is idle, a data
     * session starts for the first peer that has queued chat text, and onDataChannelStateChange
     * drains that queue.
     */
    override fun onSimAuthSuccess(providerId: String, providerName: String) {
        _connectionState.value = ConnectionState.AUTHENTICATED
        
        // Check active chat peer status immediately after authenticating
        val active = _activeChatPeerNumber.value
        if (!active.isNullOrBlank()) {
            checkPeerOnlineStatus(active, force = true)
        }

        // Process any pending offline messages
        if (_callState.value == AppCallState.IDLE) {
            // Only one peer is served per authentication, because one data session runs at a time;
            // other peers' queues wait for the next chance.
            val firstPending = pendingChatMessages.keys.firstOrNull { pendingChatMessages[it]?.isNotEmpty() == true }
            if (firstPending != null) {
                startDataSession(firstPending)
            }
        }
    }

    /**
     * Reported as CONNECTED rather than AUTHENTICATED: the socket is up, but every call and send
     * path that needs authentication will trigger a reconnect instead of proceeding.
     */
    override fun onSimAuthFailure(error: String) {
        _connectionState.value = ConnectionState.CONNECTED
    }

    /**
     * Handled in order: data sessions are accepted silently unless a media call is active; a
     * normal call during a connected media call becomes a conference invitation; any other busy
     * state rejects it, unless it is only a data session, which is dropped; otherwise the phone
     * rings through Telecom and the foreground service, with a 30 s limit.
     */
    override fun onIncomingCall(callId: String, callerNumber: String, callerDisplayName: String, mediaType: String) {
        if (mediaType == "data") {
            // Auto-accept raw data sessions / pings instantly to allow WebRTC offer/answer negotiation
            if (_callState.value != AppCallState.IDLE && _activeMediaType.value != "data") {
                // A data probe during a media call is refused with "Busy", and onCallFailed on the
                // calling side reads that as the peer being online.
                signalingClient.rejectCall(callId, "Busy")
                return
            }
            
            // Set active states
            _activeCallId.value = callId
            _activePeerNumber.value = callerNumber
            _activeMediaType.value = "data"
            _incomingCallInfo.value = null
            _callState.value = AppCallState.CONNECTED
            currentCallType = CallType.INCOMING
            
            // Record positive presence
            setPeerPresence(callerNumber, true)
            
            // Accept call locally
            signalingClient.acceptCall(callId)
            // The incoming side waits 8 s rather than 2.5 s, so the caller has time to open the
            // channel and send its queued payloads before the session closes.
            scheduleDataSessionAutoClose(8000L)
            return
        }

        // Already in a call: offer the incoming call as a conference invitation
        if (_callState.value == AppCallState.CONNECTED && _activeMediaType.value != "data") {
            // notifyIncomingMessage is called without a sender, so it only vibrates and plays the
            // notification sound; no system notification is posted.
            _incomingConferenceInfo.value = Triple(callId, callerNumber, mediaType)
            notifyIncomingMessage()
            return
        }

        if (_callState.value != AppCallState.IDLE) {
            if (_activeMediaType.value != "data") {
                signalingClient.rejectCall(callId, "Busy")
                return
            }
            // Override active raw data session with incoming standard call
            webRtcManager.closePeerConnection()
            // The old data session is ended over signaling with no peer or reason, and the state
            // is set to IDLE so ringing can take over.
            val oldCallId = _activeCallId.value
            if (oldCallId != null) {
                signalingClient.endCall(oldCallId)
            }
            _callState.value = AppCallState.IDLE
        }
        
        // The pending call is stored before the state becomes INCOMING, so accept and reject
        // always find the data they need.
        _incomingCallInfo.value = Triple(callId, callerNumber, mediaType)
        _callState.value = AppCallState.INCOMING

        // Mark sender online and report to Telecom framework (shows system Incoming Call UI)
        setPeerPresence(callerNumber, true)
        // The video flag lets the system incoming-call screen show a video call.
        TelecomCallManager.reportIncomingCall(getApplication(), callId, callerNumber, mediaType == "video")

        // Start high-priority incoming foreground notification & ringtone
        CallForegroundService.startIncoming(getApplication(), callerNumber, mediaType, callId)

        // Unanswered-call timeout: after 30s an incoming ring that is still
        // unanswered is recorded as missed and rejected.
        incomingTimeoutJob?.cancel()
        // A call still INCOMING after 30 s is rejected, which also records the missed call and
        // posts its notification; accepting or rejecting earlier cancels this job.
        incomingTimeoutJob = viewModelScope.launch {
            delay(30000)
            if (_callState.value == AppCallState.INCOMING) {
                Log.w("MainViewModel", "Incoming call timed out after 30s")
                // rejectIncomingCall records and notifies the missed call, once
                rejectIncomingCall()
            }
        }
    }

    /**
     * Ignores ringing that arrives after a hang-up has reset the call. A blank callId keeps any id
     * already known. Data sessions move to RINGING without ringback, so probes stay silent.
     */
    @Synchronized // with resetCall, so a hang-up comes wholly before or after the ringback starts
    override fun onCallRinging(targetNumber: String, targetDisplayName: String, callId: String) {
        if (_callState.value == AppCallState.IDLE) return // a late ringing for a call already hung up
        if (callId.isNotBlank()) {
            _activeCallId.value = callId
        }
        setPeerPresence(targetNumber, true)
        _callState.value = AppCallState.RINGING

        if (_activeMediaType.value != "data") {
            com.pelvelio.app.android.intercom.telecom.RingbackPlayer.start(getApplication())
        }
    }

    override fun onCallProgress(message: String) {}

    /**
     * Everything that belongs to the ringing phase is stopped first. The peer's placeholder row is
     * replaced by a connected one with the real call id. For media calls the service, timer (only
     * if the duration is still 0), polling, Telecom and audio routing start. Then a peer
     * connection is created on this, the calling side, an offer is sent, and the roster is
     * broadcast.
     */
    override fun onCallAccepted(callId: String, targetNumber: String) {
        // Stop ringback & outgoing call timeout
        com.pelvelio.app.android.intercom.telecom.RingbackPlayer.stop()
        outgoingTimeoutJob?.cancel()
        outgoingTimeoutJob = null
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = null

        // Mark peer as actively online and dismiss stale missed call notifications
        setPeerPresence(targetNumber, true)
        try {
            val nm = getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel((targetNumber.hashCode() and 0x7FFF) + 4000)
        } catch (e: Exception) {}

        _activeCallId.value = callId
        _callState.value = AppCallState.CONNECTED
        
        val isData = _activeMediaType.value == "data"
        val isVideo = _activeMediaType.value == "video"

        // Replace this peer's participant entry with the connected one
        val pContact = resolveContact(targetNumber)
        // Removing by peer number drops the "pending_" or "conf_pending_" placeholder for this
        // peer, so each peer keeps a single row.
        val updatedList = _conferenceParticipants.value.filterNot { it.peerNumber == targetNumber }
        _conferenceParticipants.value = updatedList + CallParticipant(
            callId = callId,
            peerNumber = targetNumber,
            displayName = pContact?.name ?: targetNumber,
            mediaType = _activeMediaType.value,
            isLocal = true,
            isConnected = true
        )

        // Data sessions skip the service, timer, polling, Telecom and audio routing; they only
        // need the peer connection and its data channel below.
        if (!isData) {
            // Start the active call foreground service
            CallForegroundService.start(getApplication(), targetNumber, _activeMediaType.value)
            
            // Only start timer if not already running
            if (_callDuration.value == 0) startCallTimer()

            startStatsPolling()

            // Update Telecom system call state to ACTIVE
            TelecomCallManager.setCallActive(isVideo)

            // Only the flag is set here; setSpeakerphone below applies the same choice once the
            // peer connection exists.
            _isSpeakerOn.value = isVideo // ON for video, OFF for audio
            if (isVideo) {
                _isVideoStageOpen.value = true
                webRtcManager.startLocalVideo()
            }
        }

        // Create Peer Connection
        val iceServers = getIceServers()
        // Passes true here and false in onRemoteOffer, the answering side. This side then calls
        // createOffer, and its offer goes out with the current media type.
        webRtcManager.createPeerConnection(callId, targetNumber, iceServers, true, isVideo, isData)
        
        if (!isData) {
            webRtcManager.setSpeakerphone(isVideo)
            if (isVideo) webRtcManager.startLocalVideo()
        }
        
        // Send Offer back
        webRtcManager.createOffer(callId) { offerSdp ->
            signalingClient.sendOffer(callId, offerSdp.description, _activeMediaType.value)
        }

        // Broadcast updated conference roster list
        broadcastConferenceRoster()
    }

    /**
     * The leg is closed and removed from the roster first. A cancelled ring is matched by the
     * pending call id, by a blank id or by the active id, and is recorded as missed (except data).
     * Otherwise the call continues while any connected participant still has an open WebRTC
     * connection, and the active id moves to the first such leg; with none left, resetCall ends
     * everything.
     */
    override fun onCallEnded(callId: String) {
        webRtcManager.closeParticipant(callId)
        val participants = _conferenceParticipants.value.filter { it.callId != callId }
        _conferenceParticipants.value = participants

        // If we are currently ringing and this specific ring was canceled (e.g. caller hung up), show as missed call & stop service
        if (_callState.value == AppCallState.INCOMING && (_incomingCallInfo.value?.first == callId || callId.isBlank() || _activeCallId.value == callId)) {
            val pending = _incomingCallInfo.value
            if (pending != null && pending.third != "data") {
                val callerNum = pending.second
                val pContact = resolveContact(callerNum)
                contactsManager.recordCall(callerNum, CallType.MISSED, pending.third, 0)
                CallForegroundService.notifyMissedCall(getApplication(), callerNum, pContact?.name, pending.third)
            }
            _incomingCallInfo.value = null
            resetCall()
            return
        }

        // If we were in a conference, and other peers are still there, don't fully IDLE out
        val openCallIds = webRtcManager.getActiveCallIds()
        // Roster entries from a received roster ("mesh_…") have no WebRTC connection of their own,
        // so they do not keep the call alive.
        val legs = participants.filter { it.isConnected && it.callId in openCallIds }
        if (legs.isNotEmpty()) {
            if (_activeCallId.value == callId) _activeCallId.value = legs.first().callId
            // Just broadcast updated roster
            broadcastConferenceRoster()
            return
        }
        
        // Otherwise, entire call ends
        resetCall()
    }

    /**
     * Does nothing while any participant is connected, so a failed extra leg does not end a
     * working conference. For data probes, the reason text only updates presence: "busy" means
     * online; offline, unreachable, not found, unavailable or a blank reason means offline; any
     * other text leaves presence unchanged. Real calls get a user-facing reason and go through
     * handleCallFailure.
     */
    override fun onCallFailed(reason: String) {
        // Only tear down if no connected participants remain
        val connected = _conferenceParticipants.value.filter { it.isConnected }
        if (connected.isEmpty()) {
            val cleanPeer = _activePeerNumber.value
            if (_activeMediaType.value == "data") {
                if (cleanPeer.isNotBlank()) {
                    if (reason.contains("busy", ignoreCase = true)) {
                        // If peer is busy, they are online and reachable
                        setPeerPresence(cleanPeer, true)
                    } else if (reason.contains("offline", ignoreCase = true) || 
                               reason.contains("unreachable", ignoreCase = true) ||
                               reason.contains("not found", ignoreCase = true) ||
                               reason.contains("unavailable", ignoreCase = true) ||
                               reason.isBlank()) {
                        setPeerPresence(cleanPeer, false)
                    }
                }
                resetCall()
                return
            }

            // Modify common offline/unreachable messages to "May be Unreachable"
            var cleanReason = reason
            // For example, "User offline" or "" becomes "May be Unreachable" and marks the peer
            // offline; "User busy" becomes "<peer> is Busy" and marks the peer online; any other
            // reason is shown as received.
            if (reason.contains("offline", ignoreCase = true) || 
                reason.contains("unreachable", ignoreCase = true) ||
                reason.contains("not found", ignoreCase = true) ||
                reason.contains("unavailable", ignoreCase = true) ||
                reason.isBlank()) {
                cleanReason = "May be Unreachable"
                if (cleanPeer.isNotBlank()) setPeerPresence(cleanPeer, false)
            } else if (reason.contains("busy", ignoreCase = true)) {
                cleanReason = "$cleanPeer is Busy"
                if (cleanPeer.isNotBlank()) setPeerPresence(cleanPeer, true)
            }

            handleCallFailure(cleanReason)
        }
    }

    /**
     * Answers a caller's offer. It is dropped when the state is IDLE. Otherwise the id, the media
     * type and the CONNECTED state are taken from the offer, the peer is added to the roster once,
     * a peer connection is created on the answering side, and the answer is sent back over
     * signaling.
     */
    @Synchronized // with resetCall, so a hang-up closes the connection that the offer opens
    override fun onRemoteOffer(callId: String, sdp: String, mediaType: String) {
        if (_callState.value == AppCallState.IDLE) return // a late offer for a call already ended
        _activeCallId.value = callId
        _activeMediaType.value = mediaType
        _callState.value = AppCallState.CONNECTED
        
        val isData = mediaType == "data"
        val isVideo = mediaType == "video"
        
        // Add to conference roster
        val peerNum = _activePeerNumber.value
        // The peer is taken from _activePeerNumber, which acceptIncomingCall and onIncomingCall
        // set to the caller for one-to-one calls.
        val pContact = resolveContact(peerNum)
        // The check prevents a second row when the caller was already added, for instance by
        // acceptIncomingCall, or when an ICE-restart offer arrives for the same call.
        if (_conferenceParticipants.value.none { it.callId == callId }) {
            _conferenceParticipants.value += CallParticipant(
                callId = callId,
                peerNumber = peerNum,
                displayName = pContact?.name ?: peerNum,
                mediaType = mediaType,
                isLocal = false,
                isConnected = true
            )
        }

        if (!isData) {
            _isSpeakerOn.value = isVideo // ON for video, OFF for audio
            if (isVideo) {
                _isVideoStageOpen.value = true
                webRtcManager.startLocalVideo()
            }
        }

        val iceServers = getIceServers()
        webRtcManager.createPeerConnection(callId, peerNum, iceServers, false, isVideo, isData)
        
        if (!isData) {
            webRtcManager.setSpeakerphone(isVideo)
            if (isVideo) webRtcManager.startLocalVideo()
        }
        
        // WebRtcManager applies the remote description and creates the answer; the callback sends
        // it back to the caller through signaling.
        webRtcManager.handleRemoteOffer(callId, sdp) { answerSdp ->
            signalingClient.sendAnswer(callId, answerSdp.description)
        }
    }

    /**
     * The caller side's answer completes the exchange begun by createOffer in onCallAccepted or by
     * restartIce.
     */
    override fun onRemoteAnswer(callId: String, sdp: String) {
        webRtcManager.handleRemoteAnswer(callId, sdp)
    }

    /**
     * Missing fields fall back to optString's empty string and to index 0, so a partial candidate
     * is still passed on to WebRtcManager.
     */
    override fun onRemoteIceCandidate(callId: String, candidateObj: JSONObject) {
        val candidate = IceCandidate(
            candidateObj.optString("sdpMid"),
            candidateObj.optInt("sdpMLineIndex", 0),
            candidateObj.optString("candidate")
        )
        webRtcManager.addRemoteIceCandidate(callId, candidate)
    }

    /**
     * Uses the same three JSON keys that onRemoteIceCandidate reads on the other side.
     */
    override fun onLocalIceCandidate(callId: String, candidate: IceCandidate) {
        val candidateObj = JSONObject().apply {
            put("sdpMid", candidate.sdpMid)
            put("sdpMLineIndex", candidate.sdpMLineIndex)
            put("candidate", candidate.sdp)
        }
        signalingClient.sendIceCandidate(callId, candidateObj)
    }

    /**
     * CONNECTED or COMPLETED stops ringback and cancels any grace timer. DISCONNECTED starts one 8
     * s timer per call, after which the leg is terminated unless ICE has recovered. FAILED or
     * CLOSED terminates the leg at once.
     */
    override fun onIceConnectionChange(callId: String, state: PeerConnection.IceConnectionState) {
        Log.d("MainViewModel", "ICE Connection State [$callId]: $state")
        
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                com.pelvelio.app.android.intercom.telecom.RingbackPlayer.stop()
                val job = iceDisconnectJobs.remove(callId)
                if (job != null) {
                    Log.i("MainViewModel", "ICE recovered to $state for $callId - cancelled disconnect grace timer")
                    job.cancel()
                }
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                Log.w("MainViewModel", "ICE state DISCONNECTED for $callId - starting 8s grace period for reconnection...")
                // The containsKey check keeps repeated DISCONNECTED reports from stacking timers;
                // the 8 s count starts from the first report.
                if (!iceDisconnectJobs.containsKey(callId)) {
                    val job = viewModelScope.launch {
                        delay(8000) // 8 seconds grace window
                        Log.e("MainViewModel", "ICE disconnected timeout for $callId - closing peer connection")
                        handleIceTermination(callId)
                    }
                    iceDisconnectJobs[callId] = job
                }
            }
            PeerConnection.IceConnectionState.FAILED,
            PeerConnection.IceConnectionState.CLOSED -> {
                // Any grace timer is cancelled so the same leg is not terminated twice.
                iceDisconnectJobs.remove(callId)?.cancel()
                handleIceTermination(callId)
            }
            else -> {}
        }
    }

    /**
     * Returns when WebRtcManager no longer lists the call, for example after resetCall's closeAll.
     * A data leg is closed, and the state goes to IDLE once no connection remains. A media leg is
     * removed from the roster, and the whole call resets only when no participant is left.
     */
    @Synchronized // with resetCall, so the end of a connection that a hang-up closed can't end the next call
    private fun handleIceTermination(callId: String) {
        if (callId !in webRtcManager.getActiveCallIds()) return // closed already, with its call
        if (_activeMediaType.value == "data") {
            webRtcManager.closeParticipant(callId)
            if (webRtcManager.getActiveCallIds().isEmpty()) {
                _callState.value = AppCallState.IDLE
            }
        } else {
            // Remove from conference UI automatically
            val participants = _conferenceParticipants.value.filter { it.callId != callId }
            _conferenceParticipants.value = participants
            if (participants.isEmpty()) {
                resetCall()
            }
        }
    }

    override fun onRemoteVideoTrackAdded(callId: String, track: VideoTrack) {}
    override fun onRemoteVideoTrackRemoved(callId: String) {}
    /**
     * Blank or null values never match. Otherwise two numbers match when they are equal or when
     * one, at least 3 characters long, is a suffix of the other: "712" matches "40712", but "12"
     * does not match "4012".
     */
    private fun isPeerMatching(first: String?, second: String?): Boolean {
        if (first.isNullOrBlank() || second.isNullOrBlank()) return false
        val trimmedFirst = first.trim()
        val trimmedSecond = second.trim()
        return trimmedFirst == trimmedSecond || 
               (trimmedFirst.length >= 3 && trimmedSecond.endsWith(trimmedFirst)) || 
               (trimmedSecond.length >= 3 && trimmedFirst.endsWith(trimmedSecond))
    }

    /**
     * Every call vibrates for 120 ms and plays the default notification sound, even for the chat
     * on screen. A system notification is added when the screen is off, the app is in the
     * background or the sender's chat is not open, and only when a sender is known.
     */
    private fun notifyIncomingMessage(sender: String? = null, text: String? = null, isFile: Boolean = false) {
        val powerManager = getApplication<Application>().getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Without a PowerManager the screen counts as on, so the decision then depends only on the
        // foreground and chat checks.
        val isScreenOn = powerManager?.isInteractive ?: true
        
        // Stays false when no chat is open or no sender is known, so such messages count as not in
        // view.
        val isCurrentPeerInView = _activeChatPeerNumber.value != null && !sender.isNullOrBlank() && isPeerMatching(_activeChatPeerNumber.value, sender)

        // Always trigger vibrate + ringtone for ALL incoming messages (including currently-viewed chat)
        try {
            val vibrator = getApplication<Application>().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(getApplication(), notificationSound)
            ringtone?.play()
        } catch (ignored: Exception) {}
        
        // Trigger a system notification only if user is not interactively viewing this chat
        if (!isScreenOn || !app.isAppInForeground || !isCurrentPeerInView) {
            if (!sender.isNullOrBlank()) {
                CallForegroundService.notifyMessage(getApplication(), sender, text ?: "New message", isFile)
            }
        }
    }

    /**
     * Returns the roster peer for this call id, or the active call peer if there is none. Messages
     * are credited to the peer the channel was negotiated with, not to a "sender" field in the
     * payload.
     */
    private fun peerForCall(callId: String): String {
        return _conferenceParticipants.value
            .firstOrNull { it.callId == callId && it.peerNumber.isNotBlank() }
            ?.peerNumber ?: _activePeerNumber.value
    }

    /**
     * Dispatches on the JSON "type": chat text is stored and notified, file messages go to
     * FileTransferManager, and a conference roster adds unknown peers. Other types are ignored.
     * Text that JSONObject cannot parse ends up in the catch block, which stores it as a plain
     * chat line from the active peer.
     */
    override fun onDataChannelMessage(callId: String, text: String) {
        Log.d("MainViewModel", "[$callId] onDataChannelMessage received: $text")
        try {
            val json = JSONObject(text)
            val type = json.optString("type")
            
            when (type) {
                "chat", "chat-text" -> {
                    val content = json.optString("text")
                    
                    // Attribute the message to the peer this data channel was negotiated with
                    val effectiveSender = peerForCall(callId)
                    
                    // Read before the message is stored so the conversation is marked read only
                    // while its chat is open.
                    val isCurrentChat = isPeerMatching(_activeChatPeerNumber.value, effectiveSender)
                    
                    // The effective sender is passed both as sender and as conversation peer, and
                    // false marks the message as received rather than sent.
                    chatManager.addMessage(effectiveSender, effectiveSender, content, false)
                    if (isCurrentChat) {
                        chatManager.markConversationRead(effectiveSender)
                    }
                    // Notify incoming text message (sound, vibration, ringtone) even if viewing it!
                    notifyIncomingMessage(sender = effectiveSender, text = content, isFile = false)
                }
                "file-meta" -> {
                    // FileTransferManager reads the metadata and calls back with the file name and
                    // sender number, which are used only for the notification.
                    fileTransferManager.handleIncomingMeta(json) { fileName, senderNum ->
                        notifyIncomingMessage(sender = senderNum, text = "Receiving file: $fileName", isFile = true)
                    }
                }
                "file-chunk" -> {
                    // The completion callback fires once the last chunk has arrived. It marks the
                    // conversation read if that chat is open and notifies with the received file's
                    // name.
                    fileTransferManager.handleIncomingChunk(json, { }) { msg, file ->
                        if (isPeerMatching(_activeChatPeerNumber.value, msg.senderNumber)) {
                            chatManager.markConversationRead(msg.senderNumber)
                        }
                        notifyIncomingMessage(sender = msg.senderNumber, text = "Received file: ${msg.fileName}", isFile = true)
                    }
                }
                "file-cancel" -> {
                    fileTransferManager.handleIncomingCancel(json)
                }
                "conference-roster" -> {
                    // A roster without a participants array is ignored. Our own full number and
                    // peers already listed are skipped; new peers get a "mesh_<number>" id, so
                    // onCallEnded never counts them as live legs.
                    val array = json.optJSONArray("participants")
                    if (array != null) {
                        val list = _conferenceParticipants.value.toMutableList()
                        val myNum = _simProfile.value?.identity?.fullNumber ?: "Me"
                        for (i in 0 until array.length()) {
                            val peerNum = array.optString(i)
                            if (peerNum != myNum && list.none { it.peerNumber == peerNum }) {
                                val c = resolveContact(peerNum)
                                list.add(
                                    CallParticipant(
                                        callId = "mesh_$peerNum",
                                        peerNumber = peerNum,
                                        displayName = c?.name ?: peerNum,
                                        isConnected = true
                                    )
                                )
                            }
                        }
                        _conferenceParticipants.value = list
                    }
                }
            }
        } catch (e: Exception) {
            // Non-JSON text is stored as a plain chat line from the active peer
            val fallbackPeer = _activePeerNumber.value
            // Without an active peer there is nobody to credit, so the text is dropped and only
            // the stack trace is printed.
            if (fallbackPeer.isNotBlank()) {
                val isCurrentChat = isPeerMatching(_activeChatPeerNumber.value, fallbackPeer)
                chatManager.addMessage(fallbackPeer, fallbackPeer, text, false)
                if (isCurrentChat) {
                    chatManager.markConversationRead(fallbackPeer)
                }
                // Notify incoming text message 
                notifyIncomingMessage(sender = fallbackPeer, text = text, isFile = false)
            }
            e.printStackTrace()
        }
    }

    override fun onDataChannelBinary(callId: String, bytes: ByteArray) {
        // Binary data channel messages are not used
    }

    /**
     * When a channel opens, the roster goes out if there are two or more participants, the active
     * peer is marked online, all its queued texts are flushed, and one queued file is sent, with
     * each completion re-entering this method to send the next. With no file queued, the session
     * closes after 2.5 s. When a data session's channel closes, its leg is closed and the state
     * returns to IDLE once no connection remains.
     */
    override fun onDataChannelStateChange(callId: String, isOpen: Boolean) {
        if (isOpen) {
            // A conference's roster reaches each party once its channel is open
            if (_conferenceParticipants.value.size > 1) broadcastConferenceRoster()
            val peer = _activePeerNumber.value
            if (peer.isNotBlank()) {
                // Verified data link — mark sender online instantly
                setPeerPresence(peer, true)
                // Flush messages and files queued for this peer over the new channel.
                val queue = pendingChatMessages[peer]
                // Queues are keyed by the active peer number, so payloads queued for other peers
                // stay where they are.
                if (!queue.isNullOrEmpty()) {
                    while (queue.isNotEmpty()) {
                        val msg = queue.removeAt(0)
                        // Sends on this channel's call id explicitly, unlike the one-argument
                        // sends elsewhere.
                        val sent = webRtcManager.sendTextMessage(callId, msg)
                        Log.d("MainViewModel", "Flushed pending message to $peer on $callId: $sent")
                    }
                }

                val filesQueue = pendingPreparedFiles[peer]
                if (!filesQueue.isNullOrEmpty()) {
                    // Only the first file starts here; the rest go one by one through the
                    // completion callback below.
                    val prep = filesQueue.removeAt(0)
                    val myNum = _simProfile.value?.identity?.fullNumber ?: "Me"
                    // Progress is not handled here, because FileTransferManager's activeTransfer
                    // flow carries it. After the last file, a pure data session is ended one
                    // second later unless a new transfer has started.
                    fileTransferManager.sendFile(peer, prep, myNum, { t -> webRtcManager.sendTextMessage(t) }, {}, {
                        // Once this file is through, the next queued one goes on the same channel
                        if (filesQueue.isNotEmpty()) onDataChannelStateChange(callId, true)
                        else if (_activeMediaType.value == "data") {
                            viewModelScope.launch {
                                delay(1000)
                                if (_activeMediaType.value == "data" && fileTransferManager.activeTransfer.value == null) {
                                    endCall()
                                }
                            }
                        }
                    }, { err -> Log.e("MainViewModel", "File send failed: $err") })
                } else {
                    // No file queued: close the idle data session shortly.
                    if (_activeMediaType.value == "data" && fileTransferManager.activeTransfer.value == null) {
                        // Skipped while a transfer is active, so an incoming file on the same
                        // channel is not cut off.
                        scheduleDataSessionAutoClose(2500L)
                    }
                }
            }
        } else {
            // DataChannel closed — if this was an active data session, clean up call state
            if (_activeMediaType.value == "data") {
                // The pending auto-close is cancelled because the channel is already gone; the
                // state is set to IDLE directly here rather than through resetCall.
                dataSessionAutoCloseJob?.cancel()
                webRtcManager.closeParticipant(callId)
                if (webRtcManager.getActiveCallIds().isEmpty()) {
                    _callState.value = AppCallState.IDLE
                }
            }
        }
    }

    /**
     * Runs when the ViewModel is destroyed. Ringback stops and any call in progress is ended,
     * because nothing else would end it after this point. The signaling and Telecom listeners are
     * detached so they do not keep this instance, and the network callback is unregistered,
     * ignoring any failure.
     */
    override fun onCleared() {
        super.onCleared()
        com.pelvelio.app.android.intercom.telecom.RingbackPlayer.stop()
        // Nothing can end a call once this ViewModel is gone, so it ends here
        if (_callState.value != AppCallState.IDLE) endCall()
        // Both listeners are set to null so later events are no longer delivered to this destroyed
        // ViewModel.
        app.activeSignalingListener = null
        TelecomCallManager.listener = null
        // Unregister network callback to prevent leaks
        networkCallback?.let {
            try { connectivityManager?.unregisterNetworkCallback(it) } catch (e: Exception) {}
        }
    }
}
