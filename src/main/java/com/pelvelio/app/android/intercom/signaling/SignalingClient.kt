/*
 * Keeps one WebSocket signaling connection for calls, turns outgoing authentication and call
 * actions into typed JSON messages, and passes incoming messages to a SignalingListener. connect()
 * opens a socket through OkHttp, whose callbacks move currentState through CONNECTING, CONNECTED
 * and DISCONNECTED; a "sim-auth-success" message moves it to AUTHENTICATED and starts 15-second
 * pings. A failure or a close with a code other than 1000 schedules a reconnect with backoff on
 * the main looper, while a failed non-ping send forces an immediate one. Callbacks from a socket
 * that is no longer the current webSocket are dropped, so connect() can replace a socket at any
 * time. lastActivityTimestamp is refreshed on sends, messages and pongs, and
 * triggerInstantReconnect uses it to treat a silent link as stale after 25 seconds.
 */
package com.pelvelio.app.android.intercom.signaling

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Socket events and decoded messages reach the listener on OkHttp threads, while state changes
 * from disconnect() or a handler reach it on the thread that ran them.
 */
class SignalingClient(
    private val context: Context,
    private val listener: SignalingListener
) {
    private val TAG = "SignalingClient"

    // Resilient DNS resolver
    private val httpClient = OkHttpClient.Builder()
        .dns(ResilientDns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // Keep connection open indefinitely
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Both are written from OkHttp's threads and read on the main thread
    @Volatile private var webSocket: WebSocket? = null
    @Volatile var currentState = ConnectionState.DISCONNECTED
        private set
    /**
     * Counts reconnects since the last successful open; scheduleReconnect raises it to set the
     * backoff delay, and onOpen and triggerInstantReconnect reset it.
     */
    private var reconnectAttempt = 0
    /**
     * Set on every connect() call, even one that returns early; the reconnect paths reuse it and
     * do nothing while it is still null.
     */
    private var lastWsUrl: String? = null
    /**
     * Wall-clock time of the last send, received message or pong; triggerInstantReconnect compares
     * it against 25000 ms to decide whether the link is stale.
     */
    var lastActivityTimestamp: Long = System.currentTimeMillis()
        private set

    // Acquire a short temporary 8-second WakeLock before any network attempt
    // so that DNS resolution and the TCP handshake can complete.
    private fun acquireTempWakeLock() {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Each call creates a new lock, and the timed acquire frees it after 8 seconds without
            // a release call, so overlapping attempts just hold several short locks.
            val wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Acme:SignalingReconnectWakeLock")
            wl?.acquire(8000L) // Released automatically after 8 seconds
        } catch (e: Exception) {
            // The error is only logged, so the connection attempt goes ahead without the lock.
            Log.e(TAG, "Failed to acquire reconnect wake lock", e)
        }
    }

    // Auto-reconnect with backoff
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper after the backoff delay and rechecks the state, so it makes no
     * attempt if a connection was started in the meantime or no URL is known.
     */
    private val reconnectRunnable = Runnable {
        val url = lastWsUrl
        if (url != null && currentState == ConnectionState.DISCONNECTED) {
            Log.d(TAG, "Attempting auto-reconnect to $url (attempt $reconnectAttempt)...")
            connect(url)
        }
    }

    private fun scheduleReconnect() {
        stopPing()
        // Clearing any pending runnable first keeps at most one reconnect queued.
        reconnectHandler.removeCallbacks(reconnectRunnable)
        reconnectAttempt++
        acquireTempWakeLock()
        // Back off: 1s, 2s, 3s, 4s (capped at 4 seconds) + random jitter (0-300ms)
        val baseDelay = minOf(4000L, minOf(reconnectAttempt, 4) * 1000L)
        val jitter = (0..300).random()
        // Example: attempt 1 waits 1000 ms, attempt 3 waits 3000 ms, and attempt 7 is capped at
        // 4000 ms, each plus a random 0–300 ms.
        val delayMs = baseDelay + jitter
        Log.d(TAG, "Scheduling reconnect attempt $reconnectAttempt in ${delayMs}ms")
        reconnectHandler.postDelayed(reconnectRunnable, delayMs)
    }

    // Instantly reconnects without waiting for backoff delay
    // Forces reconnection when requested or when the state is stale (no traffic for > 25s)
    fun triggerInstantReconnect(force: Boolean = false) {
        // An AUTHENTICATED link sends a ping every 15 s, and each send refreshes the timestamp, so
        // it only goes stale if the ping handler has not run. A CONNECTED link does not ping, so
        // it turns stale 25 s after its last traffic, for example when 30000 ms have passed.
        val isStale = (currentState == ConnectionState.AUTHENTICATED || currentState == ConnectionState.CONNECTED) &&
                      (System.currentTimeMillis() - lastActivityTimestamp > 25000)

        val shouldForce = force || isStale
        // When not forced, a call in any of these states returns here, which leaves an attempt
        // that is still CONNECTING in place.
        if (!shouldForce && (currentState == ConnectionState.AUTHENTICATED || currentState == ConnectionState.CONNECTING || currentState == ConnectionState.CONNECTED)) {
            Log.d(TAG, "Skipping non-forced instant reconnect, state is already $currentState")
            return
        }

        // Resetting the counter means a failure after this reconnect backs off from 1 s again.
        reconnectAttempt = 0
        reconnectHandler.removeCallbacks(reconnectRunnable)
        acquireTempWakeLock()
        // With no URL recorded yet, the call does nothing beyond the cancel and the wake lock
        // above.
        lastWsUrl?.let { url ->
            Log.d(TAG, "Triggering instant reconnect to $url (forced=$shouldForce, stale=$isStale, currentState=$currentState)")
            if (shouldForce) {
                disconnect() // Resets currentState to DISCONNECTED
            }
            // A forced call always reconnects, because connect()'s AUTHENTICATED early return
            // cannot trigger once disconnect() has set DISCONNECTED. A non-forced call connects
            // only from DISCONNECTED.
            if (shouldForce || currentState == ConnectionState.DISCONNECTED) {
                connect(url)
            }
        }
    }

    // WebSocket Keep-Alive Ping
    private val pingHandler = Handler(Looper.getMainLooper())
    private val pingRunnable = object : Runnable {
        override fun run() {
            // The runnable reposts itself every 15 s in any state until stopPing() removes it, but
            // it only sends while AUTHENTICATED. sendJson does not reconnect when a ping fails to
            // send.
            if (currentState == ConnectionState.AUTHENTICATED) {
                try {
                    sendJson(JSONObject().put("type", "ping"))
                } catch (_: Exception) {}
            }
            pingHandler.postDelayed(this, 15000)
        }
    }

    private fun startPing() {
        // Removing first ensures repeated authentications do not start a second ping loop.
        pingHandler.removeCallbacks(pingRunnable)
        pingHandler.postDelayed(pingRunnable, 15000)
    }

    private fun stopPing() {
        pingHandler.removeCallbacks(pingRunnable)
    }

    fun connect(wsUrl: String) {
        // The URL is recorded before the early return, so later reconnects target the newest URL
        // even while the current session stays up.
        lastWsUrl = wsUrl
        // If already successfully authenticated, do not tear down active WebSocket or create redundant ones
        if (currentState == ConnectionState.AUTHENTICATED) {
            Log.d(TAG, "SignalingClient already AUTHENTICATED, skipping redundant connect($wsUrl)")
            return
        }

        reconnectHandler.removeCallbacks(reconnectRunnable)
        acquireTempWakeLock()
        // Cancels the previous socket and clears the reference so its late callbacks are ignored.
        // The listener therefore sees DISCONNECTED and then CONNECTING.
        disconnect()
        updateState(ConnectionState.CONNECTING)

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Held until webSocket is assigned, so a fast onOpen or onFailure still finds its socket.
        synchronized(this) { webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Reading under the same lock waits until newWebSocket has returned and the field
                // is assigned, so a very fast open is not mistaken for an obsolete socket.
                if (ws != synchronized(this@SignalingClient) { webSocket }) {
                    Log.d(TAG, "Ignoring onOpen for obsolete WebSocket")
                    ws.cancel()
                    return
                }
                Log.d(TAG, "WebSocket Opened")
                reconnectAttempt = 0 // Reset backoff on successful connection
                lastActivityTimestamp = System.currentTimeMillis()
                updateState(ConnectionState.CONNECTED)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (ws != webSocket) return
                // Every inbound message counts as activity for the staleness check, not only
                // pongs.
                lastActivityTimestamp = System.currentTimeMillis()
                Log.d(TAG, "WebSocket Received: $text")
                try {
                    val json = JSONObject(text)
                    // handleMessage runs on OkHttp's reader thread, so listener callbacks arrive
                    // off the main thread.
                    handleMessage(json)
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing message: $text", e)
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                if (ws != webSocket) {
                    Log.d(TAG, "Ignoring onClosing for obsolete WebSocket")
                    return
                }
                Log.w(TAG, "WebSocket onClosing: code=$code, reason='$reason'")
                stopPing()
                ws.cancel() // Shut down without waiting for a Close reply
                updateState(ConnectionState.DISCONNECTED)
                // Code 1000 is a normal closure and leaves the client disconnected; any other code
                // reconnects with backoff.
                if (code != 1000) {
                    scheduleReconnect()
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (ws != synchronized(this@SignalingClient) { webSocket }) {
                    Log.d(TAG, "Ignoring onFailure for obsolete WebSocket: ${t.message}")
                    return
                }
                Log.e(TAG, "WebSocket Failure: ${t.message}, response=$response", t)
                stopPing()
                ws.cancel()
                updateState(ConnectionState.DISCONNECTED)
                // Unlike onClosing, every failure of the current socket schedules a reconnect.
                scheduleReconnect()
            }
        }) }
    }

    private fun updateState(newState: ConnectionState) {
        currentState = newState
        // The listener is called synchronously on the caller's thread, even when the state has not
        // changed.
        listener.onConnectionStateChanged(newState)
    }

    /**
     * Keeps lastWsUrl and reconnectAttempt, so triggerInstantReconnect can reopen the same URL
     * afterwards.
     */
    fun disconnect() {
        stopPing()
        reconnectHandler.removeCallbacks(reconnectRunnable)
        try {
            val oldWs = webSocket
            webSocket = null // Nullify immediately so callbacks of the old socket are ignored
            oldWs?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateState(ConnectionState.DISCONNECTED)
    }

    private fun sendJson(json: JSONObject) {
        val str = json.toString()
        // The timestamp is refreshed before the send, so a failed send still counts as activity.
        lastActivityTimestamp = System.currentTimeMillis()
        Log.d(TAG, "WebSocket Send: $str")
        // The send result is false when there is no socket or when OkHttp rejects the message.
        val sent = webSocket?.send(str) ?: false
        if (!sent && json.optString("type") != "ping") {
            Log.w(TAG, "WebSocket send failed for type=${json.optString("type")}, triggering instant reconnect")
            // A forced reconnect tears down and reopens the socket, and the message that failed is
            // not resent.
            triggerInstantReconnect(force = true)
        }
    }

    fun sendSimAuthInit(userNumber: String, publicKeyHex: String, providerCertificate: String?) {
        sendJson(JSONObject().apply {
            put("type", "sim-auth-init")
            put("userNumber", userNumber)
            put("publicKeyHex", publicKeyHex)
            // The certificate key is left out entirely when the argument is null.
            if (providerCertificate != null) {
                put("providerCertificate", providerCertificate)
            }
        })
    }

    @Throws(JSONException::class)
    fun sendSimAuthVerify(userNumber: String, nonce: String, signatureHex: String, displayName: String) {
        sendJson(JSONObject().apply {
            put("type", "sim-auth-verify")
            put("userNumber", userNumber)
            put("nonce", nonce)
            put("signatureHex", signatureHex)
            put("displayName", displayName)
        })
    }

    fun requestCall(targetNumber: String, mediaType: String) {
        sendJson(JSONObject().apply {
            put("type", "call-invite")
            put("targetNumber", targetNumber)
            put("mediaType", mediaType)
        })
    }

    fun acceptCall(callId: String) {
        sendJson(JSONObject().apply {
            put("type", "call-accept")
            put("callId", callId)
        })
    }

    fun rejectCall(callId: String, reason: String = "Declined") {
        sendJson(JSONObject().apply {
            put("type", "call-reject")
            put("callId", callId)
            put("reason", reason)
        })
    }

    fun endCall(callId: String?, targetNumber: String? = null, reason: String = "Ended") {
        sendJson(JSONObject().apply {
            put("type", "call-end")
            // Blank identifiers are left out, so the call can be named by its id, its target
            // number, or both.
            if (!callId.isNullOrBlank()) {
                put("callId", callId)
            }
            if (!targetNumber.isNullOrBlank()) {
                put("targetNumber", targetNumber)
            }
            put("reason", reason)
        })
    }

    fun endCall(callId: String) {
        endCall(callId, null, "Ended")
    }

    fun sendOffer(callId: String, sdp: String, mediaType: String = "audio") {
        sendJson(JSONObject().apply {
            put("type", "offer")
            put("callId", callId)
            put("sdp", sdp)
            put("mediaType", mediaType)
        })
    }

    fun sendAnswer(callId: String, sdp: String) {
        sendJson(JSONObject().apply {
            put("type", "answer")
            put("callId", callId)
            put("sdp", sdp)
        })
    }

    @Throws(JSONException::class)
    fun sendIceCandidate(callId: String, candidate: JSONObject) {
        sendJson(JSONObject().apply {
            put("type", "ice-candidate")
            put("callId", callId)
            put("candidate", candidate)
        })
    }

    /**
     * The object is sent as given, with no type added; if its "type" is not "ping", a failed send
     * forces a reconnect.
     */
    fun sendCustom(json: JSONObject) {
        sendJson(json)
    }

    private fun handleMessage(msg: JSONObject) {
        try {
            // optString returns an empty string when "type" is missing, and unknown types match no
            // branch and are ignored.
            when (msg.optString("type")) {
                "sim-challenge" -> {
                    val nonce = msg.optString("nonce")
                    // Falls back to local time when the server sends no timestamp.
                    val timestamp = msg.optLong("timestamp", System.currentTimeMillis())
                    listener.onSimChallenge(nonce, timestamp)
                }
                "sim-auth-success" -> {
                    // Listeners see AUTHENTICATED before onSimAuthSuccess, and pings start only
                    // from this point.
                    updateState(ConnectionState.AUTHENTICATED)
                    startPing() // Start keep-alive pings once authenticated
                    val providerId = msg.optString("providerId", "1")
                    val providerName = msg.optString("providerName", "Acme")
                    listener.onSimAuthSuccess(providerId, providerName)
                }
                "sim-auth-failure" -> {
                    // Assigns the field directly, so onConnectionStateChanged is not called for
                    // this return to CONNECTED, and the socket stays open for another attempt.
                    currentState = ConnectionState.CONNECTED
                    val error = msg.optString("error", "Unknown error")
                    listener.onSimAuthFailure(error)
                }
                "session-superseded" -> {
                    // Stop pinging and all pending reconnect attempts
                    Log.w(TAG, "Session superseded: ${msg.optString("reason")}")
                    stopPing()
                    reconnectHandler.removeCallbacks(reconnectRunnable)
                    // The socket reference is left in place, but the DISCONNECTED state makes any
                    // later reconnectRunnable skip its attempt.
                    updateState(ConnectionState.DISCONNECTED)
                    // Intentionally NOT calling scheduleReconnect() here
                }
                "call-ringing" -> {
                    val targetNumber = msg.optString("targetNumber")
                    val targetDisplayName = msg.optString("targetDisplayName", "")
                    val callId = msg.optString("callId", "")
                    listener.onCallRinging(targetNumber, targetDisplayName, callId)
                }
                "call-progress" -> {
                    val status = msg.optString("message", "Processing call...")
                    listener.onCallProgress(status)
                }
                "call-failed" -> {
                    val reason = msg.optString("reason", "Call failed")
                    listener.onCallFailed(reason)
                }
                "call-accepted" -> {
                    val callId = msg.optString("callId")
                    val targetNumber = msg.optString("targetNumber")
                    listener.onCallAccepted(callId, targetNumber)
                }
                "call-hangup", "call-cancelled", "call-rejected", "call-canceled", "call-ended" -> {
                    val callId = msg.optString("callId")
                    listener.onCallEnded(callId)
                }
                "incoming-call" -> {
                    val callId = msg.optString("callId")
                    val callerNumber = msg.optString("callerNumber")
                    // When no display name is sent, one is built from the number, e.g.
                    // callerNumber "42" gives "SP-42".
                    val callerDisplayName = msg.optString("callerDisplayName", "SP-$callerNumber")
                    val mediaType = msg.optString("mediaType", "audio")
                    listener.onIncomingCall(callId, callerNumber, callerDisplayName, mediaType)
                }
                "pong" -> {
                    lastActivityTimestamp = System.currentTimeMillis()
                }
                "offer" -> {
                    val callId = msg.optString("callId")
                    val sdpObj = msg.opt("sdp")
                    // Accepts the SDP either as a nested object with its own "sdp" field or as a
                    // plain string; other or missing values give an empty string.
                    val sdp = when (sdpObj) {
                        is JSONObject -> sdpObj.optString("sdp")
                        is String -> sdpObj
                        else -> msg.optString("sdp")
                    }
                    val mediaType = msg.optString("mediaType", "audio")
                    listener.onRemoteOffer(callId, sdp, mediaType)
                }
                "answer" -> {
                    val callId = msg.optString("callId")
                    val sdpObj = msg.opt("sdp")
                    val sdp = when (sdpObj) {
                        is JSONObject -> sdpObj.optString("sdp")
                        is String -> sdpObj
                        else -> msg.optString("sdp")
                    }
                    listener.onRemoteAnswer(callId, sdp)
                }
                "ice-candidate" -> {
                    val callId = msg.optString("callId")
                    // A missing or non-object candidate returns from handleMessage without calling
                    // the listener.
                    val candidateObj = msg.optJSONObject("candidate") ?: return
                    listener.onRemoteIceCandidate(callId, candidateObj)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by listener callbacks are also caught here, so a listener error is
            // logged and does not close the socket.
            Log.e(TAG, "Error handling message type: ${msg.optString("type")}", e)
        }
    }

}
