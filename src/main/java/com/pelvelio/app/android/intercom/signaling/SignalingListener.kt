/*
 * Callbacks a signaling client delivers to its consumer: the SIM authentication challenge and its
 * outcome, connection state changes, call progress and lifecycle events, and the exchange of
 * WebRTC offers, answers and ICE candidates keyed by call id. onSimChallenge declares
 * JSONException, so an implementation may build JSON there and let parse errors reach the caller.
 */
package com.pelvelio.app.android.intercom.signaling

import org.json.JSONException
import org.json.JSONObject

/**
 * Listener interface for signaling events
 */
interface SignalingListener {
    @Throws(JSONException::class)
    fun onSimChallenge(nonce: String, timestamp: Long)
    fun onSimAuthSuccess(providerId: String, providerName: String)
    fun onSimAuthFailure(error: String)
    fun onConnectionStateChanged(state: ConnectionState)
    fun onCallProgress(message: String)
    fun onCallRinging(targetNumber: String, targetDisplayName: String, callId: String = "")
    fun onCallAccepted(callId: String, targetNumber: String)
    fun onCallEnded(callId: String)
    fun onCallFailed(reason: String)
    fun onIncomingCall(callId: String, callerNumber: String, callerDisplayName: String, mediaType: String)
    
    // WebRTC Signaling Callbacks
    fun onRemoteOffer(callId: String, sdp: String, mediaType: String)
    fun onRemoteAnswer(callId: String, sdp: String)
    fun onRemoteIceCandidate(callId: String, candidateObj: JSONObject)
}
