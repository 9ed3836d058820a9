/*
 * Represents one call to the Android Telecom framework and relays the system's call actions back
 * into the app. Construction publishes the peer as a tel address and display name, advertises hold
 * and mute, marks video calls bidirectional and records itself in activeConnection. Answer, reject
 * and end first update the Telecom state, then go to TelecomCallManager.listener when one is set,
 * or else drive the application's signaling client directly. Audio route and ringer silence events
 * reach only the listener.
 */
package com.pelvelio.app.android.intercom.telecom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.util.Log
import com.pelvelio.app.android.intercom.MainActivity
import com.pelvelio.app.android.intercom.PelveLioApplication
import com.pelvelio.app.android.intercom.service.CallForegroundService

class PelveLioConnection(
    private val context: Context,
    val callId: String,
    val peerNumber: String,
    val isIncoming: Boolean,
    val isVideo: Boolean
) : Connection() {

    companion object {
        private const val TAG = "SPConnection"
        /**
         * Set to the newest connection when one is constructed, and cleared when that connection
         * is rejected or disconnected.
         */
        var activeConnection: PelveLioConnection? = null
            /**
             * Only this class assigns it; other code can read it but not replace or clear it.
             */
            private set
    }

    init {
        // The peer number becomes the scheme-specific part of a tel URI, so a peer of 1001 is
        // shown as tel:1001.
        val addressUri = Uri.fromParts(PhoneAccount.SCHEME_TEL, peerNumber, null)
        setAddress(addressUri, TelecomManager.PRESENTATION_ALLOWED)
        setCallerDisplayName(peerNumber, TelecomManager.PRESENTATION_ALLOWED)
        
        // The bits are combined first and applied in one setConnectionCapabilities call, so only
        // hold and mute are advertised.
        var caps = Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD
        caps = caps or Connection.CAPABILITY_MUTE
        
        setConnectionCapabilities(caps)
        
        if (isVideo) {
            setVideoState(android.telecom.VideoProfile.STATE_BIDIRECTIONAL)
        }
        
        // Each new instance replaces the previous one here, even if that call is still live.
        activeConnection = this
    }

    override fun onAnswer(videoState: Int) {
        super.onAnswer(videoState)
        Log.d(TAG, "Telecom onAnswer for callId: $callId")
        // The call is marked active before the app is told, so the system shows it answered even
        // if the handling below fails.
        setActive()
        
        // A registered listener takes the whole answer path; the fallback runs only when none is
        // set.
        if (TelecomCallManager.listener != null) {
            TelecomCallManager.listener?.onAnswerCall(callId)
        } else {
            try {
                // If the application is not a PelveLioApplication, the signaling step is skipped
                // but MainActivity is still started.
                val app = context.applicationContext as? PelveLioApplication
                app?.signalingClient?.acceptCall(callId)
                
                val intent = Intent(context, MainActivity::class.java).apply {
                    action = "com.pelvelio.app.android.intercom.ACTION_ACCEPT_CALL"
                    putExtra("EXTRA_INCOMING_CALL", true)
                    // CLEAR_TOP and SINGLE_TOP route the accept action to an existing MainActivity
                    // rather than stacking another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling fallback onAnswer", e)
            }
        }
    }

    // Hold is advertised, so the system's hold and unhold are answered in its call state
    override fun onHold() {
        super.onHold()
        setOnHold()
    }

    override fun onUnhold() {
        super.onUnhold()
        setActive()
    }

    override fun onReject() {
        super.onReject()
        Log.d(TAG, "Telecom onReject for callId: $callId")
        // The cause is reported and the connection destroyed before the app is notified;
        // activeConnection is cleared only if it still points here, so a newer call's entry
        // survives.
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        if (activeConnection === this) activeConnection = null
        
        if (TelecomCallManager.listener != null) {
            TelecomCallManager.listener?.onRejectCall(callId)
        } else {
            try {
                val app = context.applicationContext as? PelveLioApplication
                app?.signalingClient?.rejectCall(callId)
                CallForegroundService.stop(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling fallback onReject", e)
            }
        }
    }

    override fun onDisconnect() {
        super.onDisconnect()
        Log.d(TAG, "Telecom onDisconnect for callId: $callId")
        // LOCAL marks the hang-up as coming from this side, unlike the REJECTED cause used in
        // onReject.
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        if (activeConnection === this) activeConnection = null
        
        if (TelecomCallManager.listener != null) {
            TelecomCallManager.listener?.onEndCall(callId)
        } else {
            try {
                val app = context.applicationContext as? PelveLioApplication
                app?.signalingClient?.endCall(callId, null, "Ended")
                CallForegroundService.stop(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling fallback onDisconnect", e)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        super.onCallAudioStateChanged(state)
        Log.d(TAG, "Telecom audio route changed: ${state?.route}, muted=${state?.isMuted}")
        if (state != null) {
            TelecomCallManager.listener?.onAudioRouteChanged(state.route, state.isMuted)
        }
    }

    override fun onSilence() {
        super.onSilence()
        Log.d(TAG, "Telecom onSilence")
        // Silencing reaches only the listener; without one the event is dropped.
        TelecomCallManager.listener?.onSilenceRinger()
    }
}
