package com.pelvelio.app.android.intercom.webrtc

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Wrapper class tracking all objects and states of a single WebRTC connection.
 */
data class WebRtcConnection(
    val callId: String,
    val peerNumber: String,
    val peerConnection: PeerConnection,
    var dataChannel: DataChannel? = null,
    var remoteVideoTrack: VideoTrack? = null,
    var remoteRenderer: SurfaceViewRenderer? = null,
    var isRemoteDescriptionSet: Boolean = false,
    val queuedRemoteCandidates: MutableList<IceCandidate> = mutableListOf(),
    var isDataSession: Boolean = false
)
