/*
 * Builds the app-wide managers once, opens the signaling connection when a SIM is active, keeps a
 * standby foreground service running, and re-triggers reconnection on screen, unlock, power and
 * network events. The application object is the permanent SignalingListener: it answers SIM
 * authentication itself and passes each event it receives on to activeSignalingListener when one
 * is attached. While no listener is attached, incoming calls, offers and ICE candidates are
 * buffered and replayed by the property setter. Data-only calls are auto-accepted and served by a
 * private background WebRtcManager, which stores chat and file messages and posts notifications.
 * Call end or failure clears the buffers, tears down that session, stops the service, ends the
 * Telecom call and, when nobody was attached, records a missed call.
 */
package com.pelvelio.app.android.intercom

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.pelvelio.app.android.intercom.chat.ChatManager
import com.pelvelio.app.android.intercom.chat.file.FileTransferManager
import com.pelvelio.app.android.intercom.database.PelveLioDatabaseHelper
import com.pelvelio.app.android.intercom.service.CallForegroundService
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.signaling.SignalingClient
import com.pelvelio.app.android.intercom.signaling.SignalingListener
import com.pelvelio.app.android.intercom.sim.SimManager
import com.pelvelio.app.android.intercom.telecom.TelecomCallManager
import com.pelvelio.app.android.intercom.webrtc.IceServerManager
import com.pelvelio.app.android.intercom.webrtc.WebRtcEvents
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Registered as the signaling listener of its own SignalingClient in onCreate, so signaling events
 * reach this object first whether or not any screen is open.
 */
class PelveLioApplication : Application(), SignalingListener {

    /**
     * These lateinit managers are assigned only in onCreate; reading them earlier throws, and the
     * private setters keep other code from replacing them.
     */
    lateinit var simManager: SimManager
        private set
    lateinit var dbHelper: PelveLioDatabaseHelper
        private set
    lateinit var chatManager: ChatManager
        private set
    lateinit var fileTransferManager: FileTransferManager
        private set
    lateinit var signalingClient: SignalingClient
        private set

    /**
     * Attaching a listener flushes the buffers in a fixed order: the pending incoming call first,
     * then offers in arrival order, then each call's candidates in arrival order, so the listener
     * sees an offer before the candidates queued with it. Setting null clears nothing; later
     * events simply start buffering again.
     */
    var activeSignalingListener: SignalingListener? = null
        set(value) {
            field = value
            if (value != null) {
                pendingIncomingCall?.let {
                    value.onIncomingCall(it.callId, it.callerNumber, it.callerDisplayName, it.mediaType)
                    pendingIncomingCall = null
                }
                if (pendingOffers.isNotEmpty()) {
                    for ((cId, pair) in pendingOffers) {
                        value.onRemoteOffer(cId, pair.first, pair.second)
                    }
                    pendingOffers.clear()
                }
                if (pendingCandidates.isNotEmpty()) {
                    for ((cId, list) in pendingCandidates) {
                        for (c in list) {
                            value.onRemoteIceCandidate(cId, c)
                        }
                    }
                    pendingCandidates.clear()
                }
            }
        }
    /**
     * Within this class it is only read by the log line in onIncomingCall.
     */
    var isAppInForeground: Boolean = false

    /**
     * At most one background data session exists; backgroundDataCallId decides which signaling
     * events are routed to it instead of being buffered.
     */
    private var backgroundWebRtcManager: WebRtcManager? = null
    private var backgroundDataCallId: String? = null
    private val TAG = "PelveLioApp"

    override fun onCreate() {
        super.onCreate()
        // instance is assigned before anything else so code running during the rest of onCreate
        // can already reach the application.
        instance = this
        // Order matters: ChatManager needs dbHelper, and FileTransferManager needs chatManager.
        dbHelper = PelveLioDatabaseHelper(this)
        simManager = SimManager(this)
        chatManager = ChatManager(this, dbHelper)
        fileTransferManager = FileTransferManager(this, chatManager)
        signalingClient = SignalingClient(this, this)

        // Create notification channels early so CallForegroundService can use them
        CallForegroundService.createNotificationChannels(this)

        // Automatically initialize signaling connection in app background on startup
        val activeSim = simManager.activeSim
        // Without an active SIM there is no Telecom account and no connection attempt, but the
        // standby service, watchdog and wake-up hooks below are still set up.
        if (activeSim != null) {
            // Register the Telecom phone account
            TelecomCallManager.registerAccount(this, activeSim.identity.fullNumber)
            
            // The URL can be overridden by a JVM system property and otherwise uses the default
            // shown.
            val wsUrl = System.getProperty("pelvelio.signalingUrl", "wss://signaling.example")
            signalingClient.connect(wsUrl)
        }

        // Start standby foreground service so signaling keeps running in background
        CallForegroundService.startStandby(this)

        // Schedule watchdog
        com.pelvelio.app.android.intercom.service.WatchdogReceiver.schedule(this)

        // Try to get the battery whitelist on a background thread; failures are ignored
        Thread {
            // Every exception from the whitelist attempt is swallowed, so a failure leaves startup
            // unaffected.
            try {
                com.pelvelio.app.android.intercom.service.PowerManagerHelper
                    .tryAospShellWhitelist(this@PelveLioApplication)
            } catch (e: Exception) {
            }
        }.start()

        // Check signaling and service on screen-on, unlock and power-connected events
        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_POWER_CONNECTED)
        }
        // Each of these broadcasts restarts the standby service and asks the client to reconnect
        // immediately, passing false.
        registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: Intent?) {
                android.util.Log.d(TAG, "System event woke device (${intent?.action}): checking signaling & service")
                CallForegroundService.startStandby(this@PelveLioApplication)
                signalingClient.triggerInstantReconnect(false)
            }
        }, screenFilter)

        // If the service is not a ConnectivityManager the safe cast yields null and no network
        // callback is registered; registration errors are only logged.
        val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
        try {
            val networkFilter = android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager?.registerNetworkCallback(networkFilter, object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    android.util.Log.d(TAG, "Network available in Application: checking signaling state (${signalingClient.currentState})")
                    signalingClient.triggerInstantReconnect(false)
                }
            })
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to register network callback in Application", e)
        }
    }

    // SignalingListener Implementation
    override fun onConnectionStateChanged(state: ConnectionState) {
        // On CONNECTED the SIM auth handshake starts here before the event is forwarded, so
        // authentication runs even with no UI attached.
        if (state == ConnectionState.CONNECTED) {
            // Automatically send SIM auth init
            val activeSim = simManager.activeSim
            if (activeSim != null) {
                signalingClient.sendSimAuthInit(
                    activeSim.identity.userNumber,
                    activeSim.crypto.publicKeyHex,
                    activeSim.providerCertificate
                )
            }
        }
        activeSignalingListener?.onConnectionStateChanged(state)
    }

    override fun onSimChallenge(nonce: String, timestamp: Long) {
        // If signing fails or no SIM is active, nothing is sent back, but the challenge is still
        // forwarded to the listener.
        val sig = simManager.signChallenge(nonce, timestamp)
        val activeSim = simManager.activeSim
        if (sig != null && activeSim != null) {
            var name = activeSim.identity.displayName
            // Strips a leading case-insensitive "station" prefix plus any hyphens or spaces after
            // it, e.g. "Station - Lobby" becomes "Lobby".
            name = name.replace(Regex("^(?i)station[- ]*"), "")
            if (name.isBlank()) {
                // An empty result falls back to fullNumber, and to userNumber if fullNumber is
                // also blank.
                name = activeSim.identity.fullNumber.ifBlank { activeSim.identity.userNumber }
            }
            
            signalingClient.sendSimAuthVerify(
                activeSim.identity.userNumber,
                nonce,
                sig,
                name
            )
        }
        activeSignalingListener?.onSimChallenge(nonce, timestamp)
    }

    override fun onSimAuthSuccess(providerId: String, providerName: String) {
        android.util.Log.d(TAG, "Background signaling authenticated for provider $providerId ($providerName)")
        activeSignalingListener?.onSimAuthSuccess(providerId, providerName)
    }

    override fun onSimAuthFailure(error: String) {
        android.util.Log.w(TAG, "Background signaling auth failure: $error")
        activeSignalingListener?.onSimAuthFailure(error)
    }

         /**
          * Records the call id every time but builds the manager only once; a second call reuses
          * the existing manager with the new id.
          */
         private fun setupBackgroundDataSession(callId: String, callerNumber: String) {
              backgroundDataCallId = callId
              if (backgroundWebRtcManager == null) {
                  backgroundWebRtcManager = WebRtcManager(this, object : WebRtcEvents {
                      // Local candidates are serialized with the same sdpMid, sdpMLineIndex and
                      // candidate keys that onRemoteIceCandidate reads back.
                      override fun onLocalIceCandidate(cId: String, candidate: IceCandidate) {
                          val json = JSONObject()
                          json.put("sdpMid", candidate.sdpMid)
                          json.put("sdpMLineIndex", candidate.sdpMLineIndex)
                          json.put("candidate", candidate.sdp)
                          signalingClient.sendIceCandidate(cId, json)
                      }

                      override fun onIceConnectionChange(cId: String, state: PeerConnection.IceConnectionState) {
                          android.util.Log.d(TAG, "[$cId] Background WebRTC ICE state: $state")
                          // FAILED or CLOSED ends the session, but cleanupBackgroundWebRtc only
                          // acts if cId is still the current background call.
                          if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.CLOSED) {
                              cleanupBackgroundWebRtc(cId)
                          }
                      }

                      override fun onDataChannelMessage(cId: String, text: String) {
                          android.util.Log.d(TAG, "[$cId] Background data message received: $text")
                          // Incoming text is parsed and stored by handleBackgroundDataMessage;
                          // binary frames below are dropped.
                          handleBackgroundDataMessage(cId, text)
                      }

                      override fun onDataChannelBinary(cId: String, bytes: ByteArray) {
                          // Binary data is ignored in background
                      }

                      override fun onDataChannelStateChange(cId: String, isOpen: Boolean) {
                          android.util.Log.d(TAG, "[$cId] Background DataChannel open: $isOpen")
                      }

                      override fun onRemoteVideoTrackAdded(cId: String, track: VideoTrack) {}
                      override fun onRemoteVideoTrackRemoved(cId: String) {}
                  })
              }
         }

         private fun handleBackgroundOffer(callId: String, sdp: String) {
             // The peer number comes from the buffered incoming call and is empty if that record
             // has already been cleared.
             val fromNumber = pendingIncomingCall?.callerNumber ?: ""
             val activeSim = simManager.activeSim
             val myNumber = activeSim?.identity?.userNumber ?: ""
             val iceServers = IceServerManager.getIceServers(myNumber)

             // Sets up a data-only peer connection without opening a local data channel; if no
             // background manager exists, both calls are skipped silently.
             backgroundWebRtcManager?.createPeerConnection(
                 callId = callId,
                 peerNumber = fromNumber,
                 iceServers = iceServers,
                 withDataChannel = false,
                 useSpeaker = false,
                 isDataOnly = true
             )

             // The answer SDP produced from the remote offer goes back over signaling for the same
             // call id.
             backgroundWebRtcManager?.handleRemoteOffer(callId, sdp) { answerSdp ->
                 signalingClient.sendAnswer(callId, answerSdp.description)
             }
         }

         /**
          * JSON messages are handled by their type, and unknown types are ignored. Any exception,
          * including non-JSON text, falls through to the catch, which stores the raw text as a
          * chat message instead.
          */
         private fun handleBackgroundDataMessage(callId: String, text: String) {
             try {
                 val json = JSONObject(text)
                 val type = json.optString("type")
                 when (type) {
                     "chat", "chat-text" -> {
                         val msgText = json.optString("text")
                         // The sender is taken from the buffered incoming call, falling back to
                         // "Unknown" once that record is gone.
                         val safeSender = pendingIncomingCall?.callerNumber ?: "Unknown"

                         chatManager.addMessage(
                             senderNumber = safeSender,
                             peerNumber = safeSender,
                             text = msgText,
                             isMine = false
                         )

                         CallForegroundService.notifyMessage(
                             context = this,
                             sender = safeSender,
                             messageText = msgText,
                             isFile = false
                         )
                     }
                     "file-meta" -> {
                         // FileTransferManager parses the metadata and calls back with the file
                         // name and sender, which only drives a notification here.
                         fileTransferManager.handleIncomingMeta(json) { fileName, sender ->
                             CallForegroundService.notifyMessage(
                                 context = this,
                                 sender = sender,
                                 messageText = "Receiving file: $fileName",
                                 isFile = true
                             )
                         }
                     }
                     "file-chunk" -> {
                         // Progress is ignored in the background; a notification is shown only
                         // when the whole file has arrived.
                         fileTransferManager.handleIncomingChunk(
                             chunkJson = json,
                             onProgress = { },
                             onComplete = { msg, _ ->
                                 CallForegroundService.notifyMessage(
                                     context = this,
                                     sender = msg.senderNumber,
                                     messageText = "Received file: ${msg.fileName}",
                                     isFile = true
                                 )
                             }
                         )
                     }
                 }
             } catch (e: Exception) {
                 val safeSender = pendingIncomingCall?.callerNumber ?: "Unknown"
                 chatManager.addMessage(
                     senderNumber = safeSender,
                     peerNumber = safeSender,
                     text = text,
                     isMine = false
                 )
                 CallForegroundService.notifyMessage(this, safeSender, text, false)
             }
         }

         private fun cleanupBackgroundWebRtc(callId: String?) {
             // A null id tears down unconditionally, while a non-null id only matches the current
             // session, so events from stale calls leave a newer session alone. The manager is
             // dropped so the next data call builds a fresh one.
             if (callId == null || backgroundDataCallId == callId) {
                 backgroundDataCallId = null
                 backgroundWebRtcManager?.closeAll()
                 backgroundWebRtcManager = null
             }
         }

         /**
          * Holds the arguments of onIncomingCall so they can be replayed when a listener attaches.
          */
         data class PendingCall(val callId: String, val callerNumber: String, val callerDisplayName: String, val mediaType: String)
         /**
          * Single slot: a second incoming call arriving before any listener attaches overwrites
          * the first.
          */
         private var pendingIncomingCall: PendingCall? = null
         /**
          * Keyed by call id with (sdp, mediaType); a repeated offer for the same id replaces the
          * earlier one, and insertion order gives the replay order.
          */
         private val pendingOffers = java.util.LinkedHashMap<String, Pair<String, String>>()
        /**
         * Each call keeps its candidates in arrival order for replay.
         */
        private val pendingCandidates = java.util.LinkedHashMap<String, MutableList<JSONObject>>()

        override fun onIncomingCall(callId: String, callerNumber: String, callerDisplayName: String, mediaType: String) {
        android.util.Log.d(TAG, "Incoming call received in Application: caller=$callerNumber, media=$mediaType, foreground=${isAppInForeground}")
        // With a listener attached nothing is buffered and no notification, Telecom report or
        // activity launch happens here.
        activeSignalingListener?.let {
            it.onIncomingCall(callId, callerNumber, callerDisplayName, mediaType)
        } ?: run {
            // Store pending call until a listener is attached
            pendingIncomingCall = PendingCall(callId, callerNumber, callerDisplayName, mediaType)
            // Only the exact string "data" takes the silent auto-accept path; every other media
            // type rings the user.
            if (mediaType == "data") {
                 // For data calls, setup background session and auto-accept immediately
                 setupBackgroundDataSession(callId, callerNumber)
                 signalingClient.acceptCall(callId)
              } else {
                  // Report the call to the Telecom framework
                  val isVideo = mediaType == "video"
                  TelecomCallManager.reportIncomingCall(this, callId, callerNumber, isVideo)
 
                  // Show incoming call foreground service notification
                  CallForegroundService.startIncoming(this, callerNumber, mediaType, callId)
                 
                 // Launch MainActivity to show the answer screen
                 try {
                     val intent = Intent(this, MainActivity::class.java).apply {
                         action = Intent.ACTION_MAIN
                         addCategory(Intent.CATEGORY_LAUNCHER)
                         putExtra("EXTRA_INCOMING_CALL", true)
                         // NEW_TASK is needed because the application context has no task;
                         // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of
                         // stacking another.
                         flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                 Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                 Intent.FLAG_ACTIVITY_CLEAR_TOP
                     }
                     // A failed launch is only logged; the Telecom report and the notification are
                     // already in place.
                     startActivity(intent)
                 } catch (e: Exception) {
                     android.util.Log.e(TAG, "Failed to launch activity for incoming call", e)
                 }
             }
        }
    }

    override fun onCallRinging(targetNumber: String, targetDisplayName: String, callId: String) {
        activeSignalingListener?.onCallRinging(targetNumber, targetDisplayName, callId)
    }

    override fun onCallProgress(message: String) {
        activeSignalingListener?.onCallProgress(message)
    }

    override fun onCallAccepted(callId: String, targetNumber: String) {
        activeSignalingListener?.onCallAccepted(callId, targetNumber)
    }

    override fun onCallEnded(callId: String) {
          // Captured before the pending call is cleared. A blank id matches any pending call; e.g.
          // pending "A" and ended "B" gives false and leaves "A" buffered.
          val wasIncoming = pendingIncomingCall != null && (callId.isBlank() || pendingIncomingCall?.callId == callId)
          val pendingCallData = pendingIncomingCall
 
          if (callId.isNotBlank()) {
              if (pendingIncomingCall?.callId == callId) {
                  pendingIncomingCall = null
              }
          } else {
              pendingIncomingCall = null
          }
          if (callId.isNotBlank()) {
              pendingOffers.remove(callId)
              pendingCandidates.remove(callId)
          } else {
              pendingOffers.clear()
              pendingCandidates.clear()
          }
         // A blank id becomes null, which tears down the background session whatever its id.
         cleanupBackgroundWebRtc(callId.ifBlank { null }) // a blank id ends every call
         // The service is stopped and the Telecom call ended for every end event, even one that
         // matched nothing buffered.
         CallForegroundService.stop(this)
         
         // End the Telecom call
         TelecomCallManager.endCall()
         
          // A missed call is recorded only for a buffered non-data call that ended while no
          // listener was attached.
          if (wasIncoming && pendingCallData != null && pendingCallData.mediaType != "data" && activeSignalingListener == null) {
             // Save as Missed Call in database and show notification
             val contact = dbHelper.getContactByNumber(pendingCallData.callerNumber)
             // A saved contact name takes priority over the display name sent by the caller.
             val name = contact?.name ?: pendingCallData.callerDisplayName
             dbHelper.insertCallRecord(
                 com.pelvelio.app.android.intercom.contacts.model.CallRecord(
                     peerNumber = pendingCallData.callerNumber,
                     peerName = name,
                     callType = com.pelvelio.app.android.intercom.contacts.model.CallType.MISSED,
                     mediaType = pendingCallData.mediaType,
                     durationSeconds = 0
                 )
             )
             CallForegroundService.notifyMissedCall(this, pendingCallData.callerNumber, name, pendingCallData.mediaType)
         }
        activeSignalingListener?.onCallEnded(callId)
    }

    override fun onCallFailed(reason: String) {
         // A failure carries no call id, so all buffers and any background session are cleared.
         pendingIncomingCall = null
         pendingOffers.clear()
         pendingCandidates.clear()
         cleanupBackgroundWebRtc(null)
         CallForegroundService.stop(this)
         
         // End the Telecom call
         TelecomCallManager.endCall()
         
         activeSignalingListener?.onCallFailed(reason)
    }

      override fun onRemoteOffer(callId: String, sdp: String, mediaType: String) {
          activeSignalingListener?.let {
              it.onRemoteOffer(callId, sdp, mediaType)
          } ?: run {
              // Only a data offer for the current background call is answered here; every other
              // offer, data ones included, is buffered for replay.
              if (mediaType == "data" && backgroundDataCallId == callId) {
                  handleBackgroundOffer(callId, sdp)
              } else {
                  pendingOffers[callId] = Pair(sdp, mediaType)
              }
          }
     }

    override fun onRemoteAnswer(callId: String, sdp: String) {
        activeSignalingListener?.onRemoteAnswer(callId, sdp)
    }

      override fun onRemoteIceCandidate(callId: String, candidateObj: JSONObject) {
          activeSignalingListener?.let {
              it.onRemoteIceCandidate(callId, candidateObj)
          } ?: run {
              if (backgroundDataCallId == callId) {
                  val sdpMid = candidateObj.optString("sdpMid")
                  // A missing sdpMLineIndex defaults to 0 and missing strings to empty, so a
                  // malformed candidate is still passed on rather than rejected.
                  val sdpMLineIndex = candidateObj.optInt("sdpMLineIndex", 0)
                  val candidateSdp = candidateObj.optString("candidate")
                  val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
                  backgroundWebRtcManager?.addRemoteIceCandidate(callId, iceCandidate)
              } else {
                  // Candidates for calls without a background session are queued per call id for
                  // replay.
                  pendingCandidates.getOrPut(callId) { mutableListOf() }.add(candidateObj)
              }
          }
      }

    companion object {
        /**
         * Set in onCreate; reading it before the application has been created throws an
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PelveLioApplication
            private set
    }
}
