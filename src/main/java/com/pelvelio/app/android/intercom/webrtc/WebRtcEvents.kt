/*
 * Callback set that a listener implements to hear about WebRTC connections: ICE candidates and
 * state, remote video tracks, and data-channel traffic.
 */
package com.pelvelio.app.android.intercom.webrtc

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Callbacks to notify listeners of relevant WebRTC events.
 */
interface WebRtcEvents {
    /**
     * Every callback carries the callId, so one listener can tell connections apart.
     */
    fun onLocalIceCandidate(callId: String, candidate: IceCandidate)
    fun onIceConnectionChange(callId: String, state: PeerConnection.IceConnectionState)
    fun onRemoteVideoTrackAdded(callId: String, track: VideoTrack)
    fun onRemoteVideoTrackRemoved(callId: String)
    fun onDataChannelMessage(callId: String, text: String)
    fun onDataChannelBinary(callId: String, bytes: ByteArray)
    fun onDataChannelStateChange(callId: String, isOpen: Boolean)
}
