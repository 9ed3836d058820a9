/*
 * Manages WebRTC calls on Android with one shared PeerConnectionFactory, one set of local camera
 * and microphone tracks, and a map of per-call connections keyed by call id. Each call is built by
 * createPeerConnection, then negotiated through createOffer or handleRemoteOffer and
 * handleRemoteAnswer, and remote ICE candidates are queued until a remote description is in place.
 * Library observer callbacks pass remote tracks, data-channel messages and ICE events back through
 * the WebRtcEvents listener. Renderer binding is posted to the main thread. Audio routing goes
 * through AudioManager and TelecomCallManager, and closing the last call resets the audio mode and
 * releases the camera.
 */
package com.pelvelio.app.android.intercom.webrtc

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcManager(private val context: Context, private val events: WebRtcEvents) {
    private val TAG = "WebRtcManager"
    /**
     * Created at construction and used by the capture texture helper and both codec factories; it
     * is exposed publicly, unlike the other fields.
     */
    val rootEglBase = EglBase.create()
    /**
     * Every renderer sink add posted here runs on the main thread, whichever thread the library
     * callback fires on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Active connections per call session
    private val connections = java.util.concurrent.ConcurrentHashMap<String, WebRtcConnection>()

    /**
     * Returns a snapshot copy of the keys, so calls can be closed while the result is iterated.
     */
    fun getActiveCallIds(): List<String> = java.util.Collections.list(connections.keys())

    fun getConnection(callId: String): WebRtcConnection? = connections[callId]

    /**
     * ConcurrentHashMap iterates in hash order, not insertion order, so "primary" is whichever
     * entry the map yields first, not necessarily the oldest call; it is null when no call exists.
     */
    fun getPrimaryConnection(): WebRtcConnection? {
        return connections.values.firstOrNull()
    }
    /**
     * Local media is shared: the same video and audio track objects are added to each non-data
     * peer connection.
     */
    private var localVideoTrack: VideoTrack? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * The capturer and its texture helper exist only while local video runs; stopLocalVideo
     * disposes both and sets them to null.
     */
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    
    /**
     * Remembered so that a renderer attached before the camera starts is bound once
     * startLocalVideo creates the track.
     */
    private var localRenderer: SurfaceViewRenderer? = null

    /**
     * Mirrors the enabled state of the local audio track as set by setMicMuted and
     * startLocalAudio.
     */
    var isMicMuted = false
        private set
    var isCameraEnabled = false
        private set
    /**
     * Holds the desired route; createPeerConnection seeds it from useSpeaker, and the delayed
     * re-assertions in the track callbacks read it when they run.
     */
    var isSpeakerOn = false
        private set

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Assigned once in init and used for every source, track and peer connection.
     */
    private val peerConnectionFactory: PeerConnectionFactory

    /**
     * PeerConnectionFactory.initialize has to run before the factory builder below is used.
     */
    init {
        val initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(initOptions)

        // Asks for the device's hardware echo canceller and noise suppressor.
        val audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // The two true flags enable the Intel VP8 encoder and H.264 High profile in the default
        // encoder factory, and both factories share the EGL context for hardware codecs.
        val encoderFactory = DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    /**
     * Creates the microphone track once, and later calls only re-enable the existing track.
     * Because startAudioSession calls this for every new call, starting a call also clears any
     * earlier mute.
     */
    fun startLocalAudio() {
        if (localAudioTrack != null) {
            isMicMuted = false
            localAudioTrack?.setEnabled(true)
            return
        }
        // Legacy goog-prefixed constraints that request echo cancellation, gain control, noise
        // suppression and high-pass filtering on the source.
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        val audioSource = peerConnectionFactory.createAudioSource(audioConstraints)
        // The track id is fixed, and one track object is reused for every connection.
        localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource)
        isMicMuted = false
        localAudioTrack?.setEnabled(true)
    }

    /**
     * Stores the renderer even when no track exists yet, so startLocalVideo can bind it later; the
     * binding itself runs on the main thread.
     */
    fun attachLocalRenderer(renderer: SurfaceViewRenderer) {
        localRenderer = renderer
        mainHandler.post {
            // Removing the sink first keeps the renderer from being added twice when this is
            // called repeatedly.
            localVideoTrack?.let { track ->
                try { track.removeSink(renderer) } catch (_: Exception) {}
                track.addSink(renderer)
            }
        }
    }

    /**
     * On first use, starts the camera and adds the new track to every existing connection; later
     * calls only rebind the renderer. If no camera is found it returns before touching the
     * renderer.
     */
    fun startLocalVideo(renderer: SurfaceViewRenderer? = null) {
        if (renderer != null) {
            localRenderer = renderer
        }

        if (localVideoTrack == null) {
            // With no camera, nothing is created and isCameraEnabled stays false.
            val capturer = createCameraCapturer() ?: return
            videoCapturer = capturer
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
            val videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast).also { localVideoSource = it }
            // Frames flow from the capturer, through the helper's capture thread, into the video
            // source's observer.
            capturer.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
            
            // Tries 640x480 at 30 fps first, then 320x240. If both throw, the failure is only
            // logged and the track below is still created, with isCameraEnabled set.
            try {
                capturer.startCapture(640, 480, 30)
            } catch (e: Exception) {
                Log.e(TAG, "Failed startCapture at 640x480, trying 320x240", e)
                try { capturer.startCapture(320, 240, 30) } catch (e2: Exception) {
                    Log.e(TAG, "Camera capture start failed", e2)
                }
            }
            localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource)
            localVideoTrack?.setEnabled(true)
            isCameraEnabled = true
            
            // Add the new video track to all active PeerConnections
            for (conn in connections.values) {
                try {
                    // Uses the same stream id as the tracks added in createPeerConnection.
                    conn.peerConnection.addTrack(localVideoTrack, listOf("ARDAMS"))
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding local video track to PC ${conn.callId}", e)
                }
            }
        }
        
        // Runs on both the first start and later calls, so a renderer passed here or stored
        // earlier ends up bound as a sink.
        localRenderer?.let { r ->
            mainHandler.post {
                try { localVideoTrack?.removeSink(r) } catch (_: Exception) {}
                localVideoTrack?.addSink(r)
            }
        }
    }

    /**
     * Releases in order: disables the track, stops and disposes the capturer, disposes the texture
     * helper, then the track and its source. Each field is set to null, so the next
     * startLocalVideo builds a fresh pipeline.
     */
    fun stopLocalVideo() {
        try {
            localVideoTrack?.setEnabled(false)
            videoCapturer?.let { cap ->
                try { cap.stopCapture() } catch (e: Exception) { Log.e(TAG, "Error stopping capture", e) }
                try { cap.dispose() } catch (e: Exception) { Log.e(TAG, "Error disposing capturer", e) }
            }
            videoCapturer = null
            surfaceTextureHelper?.let { helper ->
                try { helper.dispose() } catch (e: Exception) { Log.e(TAG, "Error disposing surfaceTextureHelper", e) }
            }
            surfaceTextureHelper = null
            
            localVideoTrack?.dispose()
            localVideoTrack = null
            localVideoSource?.dispose()
            localVideoSource = null
            isCameraEnabled = false
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping local video", e)
        }
    }

    /**
     * Replaces any connection with the same call id, configures unified-plan ICE and registers the
     * observer that routes remote media and data channels. It then adds local tracks unless
     * isDataOnly and optionally opens an ordered channel. It returns null if the factory creates
     * no connection, and in that case nothing is stored.
     */
    fun createPeerConnection(
        callId: String,
        peerNumber: String,
        iceServers: List<PeerConnection.IceServer>,
        withDataChannel: Boolean = true,
        useSpeaker: Boolean = false,
        isDataOnly: Boolean = false
    ): PeerConnection? {
        // Clean up old peer connection for this call if exists
        closeParticipant(callId)
        // If this call id held the only connection, closeParticipant above has already reset audio
        // and stopped local video. The speaker flag is set here so that startAudioSession applies
        // it.
        isSpeakerOn = useSpeaker

        // Max-bundle with required RTCP mux puts all media on one transport. Continual gathering
        // keeps producing candidates after the first pass, so onIceCandidate can fire throughout
        // the call.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }

        val pc = peerConnectionFactory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each local candidate goes straight to the listener, tagged with its call id, for
                // signalling.
                events.onLocalIceCandidate(callId, candidate)
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                Log.d(TAG, "ICE Connection State [$callId]: $newState")
                events.onIceConnectionChange(callId, newState)
            }

            // A channel opened by the peer is registered the same way as the locally created one.
            override fun onDataChannel(channel: DataChannel) {
                Log.d(TAG, "Remote DataChannel received on [$callId]: ${channel.label()}")
                setupDataChannel(callId, channel)
            }

            // Audio tracks play without a sink. Video tracks are stored on the connection so that
            // a renderer attached later can still be bound.
            override fun onTrack(transceiver: RtpTransceiver) {
                Log.d(TAG, "Remote Track received on [$callId]: ${transceiver.mediaType}")
                val track = transceiver.receiver?.track()
                if (track is AudioTrack) {
                    track.setEnabled(true)
                    track.setVolume(1.0) // Maximum volume
                    Log.d(TAG, "[$callId] onTrack: Enabled remote audio track: ${track.id()}")
                    
                    // Also enforce audio mode and speakerphone right now (with delayed re-assertions for hardware warm-up)
                    mainHandler.postDelayed({ setSpeakerphone(isSpeakerOn) }, 150)
                    // Each delayed re-application reads isSpeakerOn when it runs, so a route
                    // change made in between is the one applied.
                    mainHandler.postDelayed({ setSpeakerphone(isSpeakerOn) }, 500)
                }
                if (track is VideoTrack) {
                    // Looked up in the map, so a video track for a connection that has already
                    // been closed is ignored.
                    val conn = connections[callId]
                    if (conn != null) {
                        conn.remoteVideoTrack = track
                        track.setEnabled(true)
                        events.onRemoteVideoTrackAdded(callId, track)
                        mainHandler.post {
                            conn.remoteRenderer?.let { r ->
                                try { track.removeSink(r) } catch (_: Exception) {}
                                track.addSink(r)
                            }
                        }
                    }
                }
            }

            // Handles only the first audio track and the first video track of the stream, with the
            // same enabling and binding as onTrack.
            override fun onAddStream(stream: MediaStream) {
                Log.d(TAG, "Remote Stream received on [$callId]: ${stream.id}")
                val audioTracks = stream.audioTracks
                if (audioTracks.isNotEmpty()) {
                    val audioTrack = audioTracks[0]
                    audioTrack.setEnabled(true)
                    audioTrack.setVolume(1.0)
                    
                    mainHandler.postDelayed({ setSpeakerphone(isSpeakerOn) }, 150)
                }

                val videoTracks = stream.videoTracks
                if (videoTracks.isNotEmpty()) {
                    val videoTrack = videoTracks[0]
                    val conn = connections[callId]
                    if (conn != null) {
                        conn.remoteVideoTrack = videoTrack
                        videoTrack.setEnabled(true)
                        events.onRemoteVideoTrackAdded(callId, videoTrack)
                        mainHandler.post {
                            conn.remoteRenderer?.let { r ->
                                try { videoTrack.removeSink(r) } catch (_: Exception) {}
                                videoTrack.addSink(r)
                            }
                        }
                    }
                }
            }

            // The remaining observer events are not acted on.
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
        }) ?: return null

        // Stored before the data channel is created below, because setupDataChannel looks the
        // connection up in the map and returns if it is missing.
        val conn = WebRtcConnection(callId, peerNumber, pc, isDataSession = isDataOnly)
        connections[callId] = conn

        // Data-only sessions skip the audio session and send no local media.
        if (!isDataOnly) {
            startAudioSession()

            // Add local tracks
            localAudioTrack?.let {
                try {
                    // Both local tracks share stream id ARDAMS. A missing track is simply not
                    // added, so video is sent only if the camera was started first or
                    // startLocalVideo runs later.
                    pc.addTrack(it, listOf("ARDAMS"))
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding audio track", e)
                }
            }
            localVideoTrack?.let {
                try {
                    pc.addTrack(it, listOf("ARDAMS"))
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding video track", e)
                }
            }
        }

        if (withDataChannel) {
            val init = DataChannel.Init().apply {
                ordered = true
            }
            // The channel is ordered, so messages arrive in the order they were sent.
            val dc = pc.createDataChannel("sp-messaging", init)
            if (dc != null) {
                setupDataChannel(callId, dc)
            }
        }

        return pc
    }

    /**
     * Attaches a channel to its connection, replacing any previous one, and routes state changes
     * and messages to the listener. Binary frames carrying the chunk header are reassembled first.
     * Returns without registering if the connection is gone.
     */
    private fun setupDataChannel(callId: String, channel: DataChannel) {
        val conn = connections[callId] ?: return
        conn.dataChannel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                val isOpen = channel.state() == DataChannel.State.OPEN
                Log.d(TAG, "DataChannel state [$callId]: ${channel.state()}")
                events.onDataChannelStateChange(callId, isOpen)
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the remaining bytes out of the library buffer before any decoding.
                val data = buffer.data
                val bytes = ByteArray(data.remaining())
                data.get(bytes)

                if (buffer.binary) {
                    // 19 bytes is the header size: three marker bytes, an 8-byte transfer id and
                    // two 4-byte ints. Shorter or unmarked binary frames are passed on whole.
                    if (bytes.size >= 19 &&
                        bytes[0] == 'S'.code.toByte() &&
                        bytes[1] == 'P'.code.toByte() &&
                        bytes[2] == 0x02.toByte()) {
                        handleChunkedBinary(callId, bytes)
                    } else {
                        events.onDataChannelBinary(callId, bytes)
                    }
                } else {
                    // Text frames are decoded as UTF-8, matching how sendTextMessage encodes them.
                    val text = String(bytes, java.nio.charset.StandardCharsets.UTF_8)
                    Log.d(TAG, "[$callId] onMessage: text length=${text.length}, text=$text")
                    events.onDataChannelMessage(callId, text)
                }
            }
        })
        // A channel the peer opened arrives already open; the observer reports only later changes
        if (channel.state() == DataChannel.State.OPEN) events.onDataChannelStateChange(callId, true)
    }

    // Chunks arrive on the network thread while closing clears the map from the app's
    private val incomingFileChunks = java.util.concurrent.ConcurrentHashMap<Long, Pair<Int, MutableMap<Int, ByteArray>>>()

    /**
     * Handles one chunk frame: reads the header, files the payload under its transfer id and
     * index, and emits the joined bytes through onDataChannelBinary once every index has arrived.
     * Entries are keyed by transfer id alone, across all calls. Any exception is logged and the
     * frame dropped.
     */
    private fun handleChunkedBinary(callId: String, bytes: ByteArray) {
        try {
            val bb = java.nio.ByteBuffer.wrap(bytes)
            // Skip the two magic bytes and the version byte
            bb.get()
            bb.get()
            bb.get()
            // ByteBuffer reads big-endian by default, so the id and both counts are read in
            // network byte order. For example, bytes 00 00 00 03 in the count position give
            // totalChunks 3.
            val transferId = bb.getLong()
            val chunkIndex = bb.getInt()
            val totalChunks = bb.getInt()
            val payload = ByteArray(bb.remaining())
            bb.get(payload)

            // A negative count is rejected before it can create an entry.
            if (totalChunks < 0) {
                Log.w(TAG, "[$callId] Ignoring chunked packet with invalid chunk count: $totalChunks")
                return
            }

            // The first frame seen for a transfer fixes its chunk count, and later frames must
            // agree with it.
            val entry = incomingFileChunks.getOrPut(transferId) {
                totalChunks to mutableMapOf()
            }
            if (entry.first != totalChunks) {
                Log.w(TAG, "[$callId] Ignoring chunked packet with mismatched chunk count for transfer $transferId")
                return
            }
            val receivedChunks = entry.second

            // An index outside 0 to totalChunks-1 is dropped silently. A repeated index overwrites
            // the earlier payload and does not raise the count.
            if (chunkIndex in 0 until totalChunks) {
                receivedChunks[chunkIndex] = payload
            }

            // Only in-range indices are stored, so a size equal to totalChunks means every index
            // is present. With totalChunks 3 and frames arriving for 2, 0 and 1, the transfer
            // completes on the third frame. A count of 0 completes on its first frame with an
            // empty array.
            val isComplete = receivedChunks.size == totalChunks
            if (isComplete) {
                // Removed before assembly, so a late duplicate frame starts a new entry instead of
                // joining this one.
                incomingFileChunks.remove(transferId)
                val totalSize = receivedChunks.values.sumOf { it.size }
                val assembled = java.nio.ByteBuffer.allocate(totalSize)
                // Concatenates in index order, not arrival order; getValue finds every index
                // because all of them are present.
                for (i in 0 until totalChunks) {
                    assembled.put(receivedChunks.getValue(i))
                }
                events.onDataChannelBinary(callId, assembled.array())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling chunked binary packet", e)
        }
    }

    /**
     * With a call id, checks only that connection; with null, reports whether any connection has
     * an open channel.
     */
    fun isDataChannelOpen(callId: String? = null): Boolean {
        return if (callId != null) {
            connections[callId]?.dataChannel?.state() == DataChannel.State.OPEN
        } else {
            connections.values.any { it.dataChannel?.state() == DataChannel.State.OPEN }
        }
    }

    /**
     * Returns false without sending when the call, its channel or the open state is missing;
     * otherwise returns the library's send result.
     */
    fun sendTextMessage(callId: String, text: String): Boolean {
        val conn = connections[callId] ?: return false
        val dc = conn.dataChannel ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        val bytes = text.toByteArray(java.nio.charset.StandardCharsets.UTF_8)
        val buffer = java.nio.ByteBuffer.wrap(bytes)
        return dc.send(DataChannel.Buffer(buffer, false))
    }

    /**
     * Broadcasts to every connection with an open channel. Returns true if at least one send was
     * accepted and false when no open channel exists.
     */
    fun sendTextMessage(text: String): Boolean {
        var anySent = false
        for (conn in connections.values) {
            val dc = conn.dataChannel
            if (dc != null && dc.state() == DataChannel.State.OPEN) {
                val bytes = text.toByteArray(java.nio.charset.StandardCharsets.UTF_8)
                val buffer = java.nio.ByteBuffer.wrap(bytes)
                val sent = dc.send(DataChannel.Buffer(buffer, false))
                if (sent) anySent = true
            }
        }
        return anySent
    }

    // SDP Offer generation for outgoing call
    fun createOffer(callId: String, callback: (SessionDescription) -> Unit) {
        // Does nothing for an unknown call id. The callback fires only after the offer is set as
        // the local description; a failure in either step is logged and the callback never runs.
        val conn = connections[callId] ?: return
        val sdpConstraints = MediaConstraints().apply {
            // Data sessions ask to receive neither audio nor video.
            val value = if (conn.isDataSession) "false" else "true"
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", value))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", value))
        }

        conn.peerConnection.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                Log.d(TAG, "Created Offer SDP [$callId]")
                conn.peerConnection.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() { callback(sdp) }
                    override fun onSetFailure(err: String?) { Log.e(TAG, "setLocalDescription on offer failed [$callId]: $err") }
                }, sdp)
            }
            override fun onCreateFailure(err: String?) { Log.e(TAG, "createOffer failed [$callId]: $err") }
        }, sdpConstraints)
    }

    // SDP Answer generation for incoming call
    fun handleRemoteOffer(callId: String, remoteSdp: String, callback: (SessionDescription) -> Unit) {
        // Sets the remote offer, flushes queued candidates, then creates and sets the answer. The
        // callback receives the answer only after all of these succeed; a failure at any step is
        // logged and stops the chain.
        val conn = connections[callId] ?: return
        val sdp = SessionDescription(SessionDescription.Type.OFFER, remoteSdp)
        conn.peerConnection.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // The flag and the drain happen only after the remote description has been
                // applied, since candidates added earlier would have nothing to match.
                conn.isRemoteDescriptionSet = true
                drainQueuedCandidates(callId)

                val sdpConstraints = MediaConstraints().apply {
                    val value = if (conn.isDataSession) "false" else "true"
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", value))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", value))
                }

                conn.peerConnection.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(answerSdp: SessionDescription?) {
                        answerSdp ?: return
                        conn.peerConnection.setLocalDescription(object : SdpObserverAdapter() {
                            override fun onSetSuccess() { callback(answerSdp) }
                            override fun onSetFailure(err: String?) { Log.e(TAG, "setLocalDescription answer failed [$callId]: $err") }
                        }, answerSdp)
                    }
                    override fun onCreateFailure(err: String?) { Log.e(TAG, "createAnswer failed [$callId]: $err") }
                }, sdpConstraints)
            }
            override fun onSetFailure(err: String?) { Log.e(TAG, "setRemoteDescription offer failed [$callId]: $err") }
        }, sdp)
    }

    /**
     * Completes an outgoing call's negotiation; once the answer is applied, candidates that
     * arrived early are added.
     */
    fun handleRemoteAnswer(callId: String, remoteSdp: String) {
        val conn = connections[callId] ?: return
        val sdp = SessionDescription(SessionDescription.Type.ANSWER, remoteSdp)
        conn.peerConnection.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                conn.isRemoteDescriptionSet = true
                drainQueuedCandidates(callId)
            }
            override fun onSetFailure(err: String?) { Log.e(TAG, "setRemoteDescription answer failed [$callId]: $err") }
        }, sdp)
    }

    /**
     * Builds a new offer with IceRestart so that fresh ICE credentials are gathered. The callback
     * delivers the offer once it is set locally, and failures are only logged.
     */
    fun restartIce(callId: String, callback: (SessionDescription) -> Unit) {
        val conn = connections[callId] ?: return
        val sdpConstraints = MediaConstraints().apply {
            val value = if (conn.isDataSession) "false" else "true"
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", value))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", value))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        conn.peerConnection.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                conn.peerConnection.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() { callback(sdp) }
                    override fun onSetFailure(err: String?) { Log.e(TAG, "setLocalDescription on ICE restart failed: $err") }
                }, sdp)
            }
            override fun onCreateFailure(err: String?) { Log.e(TAG, "createOffer for ICE restart failed: $err") }
        }, sdpConstraints)
    }

    /**
     * Candidates that arrive before a remote description are queued on the connection, and
     * handleRemoteOffer and handleRemoteAnswer drain the queue once the description is set.
     * Candidates for unknown calls are dropped.
     */
    fun addRemoteIceCandidate(callId: String, candidate: IceCandidate) {
        val conn = connections[callId] ?: return
        // Checks both the flag and the peer connection's own remote description.
        if (conn.isRemoteDescriptionSet && conn.peerConnection.remoteDescription != null) {
            try {
                conn.peerConnection.addIceCandidate(candidate)
            } catch (e: Exception) {
                Log.w(TAG, "Ignoring addIceCandidate after connection teardown [$callId]", e)
            }
        } else {
            conn.queuedRemoteCandidates.add(candidate)
        }
    }

    /**
     * Applies queued candidates in arrival order and removes each one whether or not adding it
     * succeeded, so a failing candidate is not retried.
     */
    private fun drainQueuedCandidates(callId: String) {
        val conn = connections[callId] ?: return
        if (conn.queuedRemoteCandidates.isEmpty()) return
        val iterator = conn.queuedRemoteCandidates.iterator()
        while (iterator.hasNext()) {
            val cand = iterator.next()
            try {
                conn.peerConnection.addIceCandidate(cand)
            } catch (e: Exception) {
                Log.w(TAG, "Error applying queued candidate [$callId]", e)
            }
            iterator.remove()
        }
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────
    
    fun getDiagnosticsSummary(callId: String? = null, callback: (CallDiagnostics) -> Unit) {
        // Without an id, uses the map's first connection. With no connection at all, the callback
        // gets a default CallDiagnostics immediately.
        val conn = if (callId != null) connections[callId] else connections.values.firstOrNull()
        val pc = conn?.peerConnection ?: run {
            callback(CallDiagnostics())
            return
        }
        // Stats arrive asynchronously, and the callback is invoked from the stats callback rather
        // than before this method returns.
        pc.getStats { report ->
            // The route is that of the nominated pair, not of whichever candidate comes last
            val selected = report.statsMap.values.firstOrNull {
                it.type == "candidate-pair" && it.members["nominated"] == true
            }
            // Defaults stand whenever a stat is absent: null RTT, the plain direct label, zero
            // counters and empty addresses.
            var rtt: Long? = null
            var candidateType = "P2P Direct"
            var localAddr = ""
            var remoteAddr = ""
            var packetsLost = 0L
            var jitter = 0.0
            var bytesRecv = 0L
            var bytesSent = 0L

            for ((_, stat) in report.statsMap) {
                if (stat.type == "candidate-pair") {
                    val state = stat.members["state"]?.toString()
                    // When no pair is nominated, every succeeded or in-progress pair qualifies and
                    // the last one visited sets the RTT.
                    if ((state == "succeeded" || state == "in-progress") && (selected == null || stat === selected)) {
                        val currentRtt = stat.members["currentRoundTripTime"]
                        if (currentRtt is Number) {
                            // currentRoundTripTime is in seconds, so 0.042 becomes 42 ms.
                            rtt = (currentRtt.toDouble() * 1000.0).toLong()
                        }
                    }
                } else if (stat.type == "remote-candidate" && (selected == null || stat.id == selected.members["remoteCandidateId"])) {
                    // Only the candidates named by the nominated pair are read; without a
                    // nominated pair, the last candidate of each kind wins.
                    val cType = stat.members["candidateType"]?.toString()
                    if (cType != null) {
                        // Maps the standard candidate types to display labels, for example srflx
                        // to P2P NAT (STUN); unknown types are shown as they are.
                        candidateType = when (cType) {
                            "host" -> "P2P Direct (Host)"
                            "srflx" -> "P2P NAT (STUN)"
                            "relay" -> "TURN Relay"
                            else -> cType
                        }
                    }
                    // Uses ip, or address if ip is absent, and appends the port only when present,
                    // giving ip:port.
                    val ip = stat.members["ip"]?.toString() ?: stat.members["address"]?.toString()
                    val port = stat.members["port"]?.toString()
                    if (ip != null) {
                        remoteAddr = if (port != null) "$ip:$port" else ip
                    }
                } else if (stat.type == "local-candidate" && (selected == null || stat.id == selected.members["localCandidateId"])) {
                    val ip = stat.members["ip"]?.toString() ?: stat.members["address"]?.toString()
                    val port = stat.members["port"]?.toString()
                    if (ip != null) {
                        localAddr = if (port != null) "$ip:$port" else ip
                    }
                } else if (stat.type == "inbound-rtp") {
                    // Packets lost and bytes received are summed over all inbound streams. Jitter
                    // comes from the last inbound stat visited and is converted from seconds to
                    // milliseconds, so 0.005 gives 5.0.
                    val lost = stat.members["packetsLost"]
                    if (lost is Number) packetsLost += lost.toLong()
                    val j = stat.members["jitter"]
                    if (j is Number) jitter = j.toDouble() * 1000.0
                    val br = stat.members["bytesReceived"]
                    if (br is Number) bytesRecv += br.toLong()
                } else if (stat.type == "outbound-rtp") {
                    // Bytes sent are summed across all outbound streams.
                    val bs = stat.members["bytesSent"]
                    if (bs is Number) bytesSent += bs.toLong()
                }
            }

            val diag = CallDiagnostics(
                rttMs = rtt,
                candidateType = candidateType,
                localAddress = localAddr,
                remoteAddress = remoteAddr,
                packetsLost = packetsLost,
                jitterMs = jitter,
                bytesReceived = bytesRecv,
                bytesSent = bytesSent
            )
            callback(diag)
        }
    }

    // ── Render Controls ──────────────────────────────────────────────────────

    fun attachRemoteRenderer(renderer: SurfaceViewRenderer) {
        // Targets the map's first connection and does nothing when there is none.
        val primary = getPrimaryConnection() ?: return
        attachRemoteRenderer(primary.callId, renderer)
    }

    /**
     * Stores the renderer on the connection so that onTrack binds it if the remote track arrives
     * later. If the track is already present, it is enabled and bound on the main thread.
     */
    fun attachRemoteRenderer(callId: String, renderer: SurfaceViewRenderer) {
        val conn = connections[callId] ?: return
        conn.remoteRenderer = renderer
        mainHandler.post {
            conn.remoteVideoTrack?.let { track ->
                track.setEnabled(true)
                try { track.removeSink(renderer) } catch (_: Exception) {}
                track.addSink(renderer)
            }
        }
    }

    /**
     * Detaches from the primary connection when one exists; otherwise it goes through every
     * connection.
     */
    fun detachRemoteRenderer(renderer: SurfaceViewRenderer) {
        val primary = getPrimaryConnection()
        if (primary != null) {
            detachRemoteRenderer(primary.callId, renderer)
        } else {
            // fallback clean up
            for (c in connections.values) {
                c.remoteVideoTrack?.removeSink(renderer)
                if (c.remoteRenderer == renderer) c.remoteRenderer = null
            }
        }
    }

    /**
     * Removes the sink directly on the calling thread, whereas attaching posts to the main thread.
     * The stored renderer is cleared only if it is the same object.
     */
    fun detachRemoteRenderer(callId: String, renderer: SurfaceViewRenderer) {
        val conn = connections[callId] ?: return
        conn.remoteVideoTrack?.removeSink(renderer)
        if (conn.remoteRenderer == renderer) {
            conn.remoteRenderer = null
        }
    }

    /**
     * Clears the stored local renderer only when it matches, so detaching an older view leaves a
     * newer one in place.
     */
    fun detachLocalRenderer(renderer: SurfaceViewRenderer) {
        localVideoTrack?.removeSink(renderer)
        if (localRenderer == renderer) {
            localRenderer = null
        }
    }

    // ── Call Controls ────────────────────────────────────────────────────────

    fun setMicMuted(muted: Boolean): Boolean {
        // Returns whether the mic is live, the inverse of the mute flag, so muting returns false.
        // With no track yet only the flag changes, and startLocalAudio later resets it to unmuted.
        isMicMuted = muted
        localAudioTrack?.setEnabled(!muted)
        return !isMicMuted
    }

    fun toggleMic(): Boolean {
        return setMicMuted(!isMicMuted)
    }

    /**
     * Sets communication mode and the legacy speakerphone flag, then picks an explicit
     * communication device on Android 12 and later. Returns the stored flag, which is updated even
     * if routing throws.
     */
    fun setSpeakerphone(enable: Boolean): Boolean {
        isSpeakerOn = enable
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = enable
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (enable) {
                    val speaker = audioManager.availableCommunicationDevices
                        .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    if (speaker != null) {
                        audioManager.setCommunicationDevice(speaker)
                    }
                } else {
                    // With the speaker off, the built-in earpiece is preferred, then a wired
                    // headset or Bluetooth SCO device. If none of these is available, the cleared
                    // default route stays.
                    audioManager.clearCommunicationDevice()
                    // Route back to earpiece
                    var earpiece = audioManager.availableCommunicationDevices
                        .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    if (earpiece == null) {
                        earpiece = audioManager.availableCommunicationDevices
                            .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    }
                    if (earpiece != null) {
                        audioManager.setCommunicationDevice(earpiece)
                    }
                }
            }
            
            // Raise the voice call volume to 85% if it is below 70% when turning speaker on
            if (enable) {
                try {
                    // For example, with a maximum of 10, a current volume of 6 is below 7.0 and is
                    // set to 8 (8.5 truncated), while 7 or more is left alone. Flag 0 shows no
                    // volume UI.
                    val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    if (currentVol < maxVol * 0.7) {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            (maxVol * 0.85).toInt(),
                            0
                        )
                    }
                } catch (_: Exception) {}
            }
            
            // Let TelecomCallManager switch its audio route as well
            com.pelvelio.app.android.intercom.telecom.TelecomCallManager.setAudioRoute(enable)
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring speakerphone routing", e)
        }
        return isSpeakerOn
    }

    fun toggleSpeaker(): Boolean {
        return setSpeakerphone(!isSpeakerOn)
    }

    /**
     * Only camera capturers can switch; passing null means no completion is reported.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    /**
     * Called for each non-data connection. It forces communication mode, unmutes the system
     * microphone, applies the stored speaker route and starts or re-enables the local mic track.
     */
    fun startAudioSession() {
        try {
            // Force communication audio mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isMicrophoneMute = false
            
            // Apply the currently configured speaker state
            setSpeakerphone(isSpeakerOn)
            
            // Start the local microphone track on demand
            startLocalAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting audio session", e)
        }
    }

    /**
     * Removes the connection from the map before disposing it, so callbacks that look up this id
     * no longer find it. Unknown ids return at once. When the map becomes empty, the shared audio
     * and video are shut down too.
     */
    fun closeParticipant(callId: String) {
        val conn = connections.remove(callId) ?: return
        try {
            // Notify listeners that the remote video is gone
            events.onRemoteVideoTrackRemoved(callId)
            conn.remoteVideoTrack?.let { track ->
                conn.remoteRenderer?.let { r ->
                    try { track.removeSink(r) } catch (_: Exception) {}
                }
            }
            conn.remoteRenderer = null
            
            // The channel is disposed before its peer connection.
            conn.dataChannel?.dispose()
            conn.peerConnection.dispose()
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing connection for $callId", e)
        }
        
        if (connections.isEmpty()) {
            closeAudioAndVideo()
        }
    }

    /**
     * Same as closeAll.
     */
    fun closePeerConnection() {
        closeAll()
    }

    /**
     * Iterates a snapshot of the ids. closeAudioAndVideo runs again at the end, so audio state is
     * reset even when there were no connections.
     */
    fun closeAll() {
        val callIds = java.util.Collections.list(connections.keys())
        for (callId in callIds) {
            closeParticipant(callId)
        }
        closeAudioAndVideo()
    }

    /**
     * Unmutes the local track, releases routing, returns to normal mode, drops every partial chunk
     * transfer and stops the camera. The local audio track itself is kept, so the next
     * startLocalAudio reuses it.
     */
    private fun closeAudioAndVideo() {
        try {
            setMicMuted(false)
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            
            audioManager.mode = AudioManager.MODE_NORMAL
            isSpeakerOn = false

            incomingFileChunks.clear()
            stopLocalVideo()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses Camera2 when the device supports it, otherwise Camera1 capturing to texture. Picks the
     * first front-facing camera, then the first other one, and returns null when there is no
     * camera.
     */
    private fun createCameraCapturer(): VideoCapturer? {
        val enumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        // Prefer front-facing intercom camera
        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
        }
        // Fallback to rear camera
        for (deviceName in enumerator.deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
        }
        return null
    }

    /**
     * No-op SdpObserver, so the anonymous observers above override only the callbacks they need.
     */
    open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(err: String?) {}
        override fun onSetFailure(err: String?) {}
    }
}
