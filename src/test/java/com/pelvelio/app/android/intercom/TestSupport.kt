package com.pelvelio.app.android.intercom

import android.app.KeyguardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import com.pelvelio.app.android.intercom.crypto.SimCrypto
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.signaling.SignalingClient
import com.pelvelio.app.android.intercom.signaling.SignalingListener
import com.pelvelio.app.android.intercom.webrtc.WebRtcEvents
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import com.pelvelio.stubs.IntercomServerStub
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** The server stand-in on loopback, started once, with the app's server setting pointed at it. */
object TestServer {
    val server: IntercomServerStub by lazy {
        IntercomServerStub().apply {
            start()
            System.setProperty("pelvelio.serverUrl", httpUrl())
            System.setProperty("pelvelio.signalingUrl", wsUrl())
        }
    }
}

/** Base of the tests that run the app: the server runs before the Application is created. */
abstract class AppTest {
    /** Closes the second parties the test made. */
    @After
    fun closePeers() {
        TestPeer.made.forEach { it.close() }
        TestPeer.made.clear()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }
}

/**
 * The screen is locked, as when a call wakes the device. MainActivity asks to dismiss the keyguard
 * without a callback, which Robolectric's KeyguardManager accepts only while it is locked.
 * Give it a lower order than the rule that launches the activity.
 */
class LockedScreen : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }
}

/** Runs the main looper (its clock following real time) until the condition holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Lets the main looper run for a while, e.g. to see that something does not happen. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor("time to pass", ms + 5_000) { System.currentTimeMillis() >= end }
}

/**
 * A second party made from the app's own classes: a SIM from the server, a SignalingClient that
 * authenticates with it, and a WebRtcManager that calls, answers and carries data sessions.
 */
class TestPeer(context: Context) : SignalingListener, WebRtcEvents {
    val sim: SimProfile = OkHttpClient().newCall(
        Request.Builder().url(TestServer.server.httpUrl() + "/get_new_sim").build()
    ).execute().use { SimProfile.fromJson(JSONObject(it.body!!.string()).getJSONObject("sim").toString())!! }
    val number: String get() = sim.identity.fullNumber
    val signaling = SignalingClient(context, this)
    val webRtc = WebRtcManager(context, this)

    init {
        made += this
    }

    @Volatile var state = ConnectionState.DISCONNECTED
    @Volatile var autoAccept = true
    val incoming = CopyOnWriteArrayList<Pair<String, String>>()
    val accepted = CopyOnWriteArrayList<String>()
    val ended = CopyOnWriteArrayList<String>()
    val failures = CopyOnWriteArrayList<String>()
    val messages = CopyOnWriteArrayList<String>()
    val offers = CopyOnWriteArrayList<String>()
    private val mediaByCall = ConcurrentHashMap<String, String>()
    private var requestedMedia = "audio"

    fun connect(): TestPeer {
        signaling.connect(System.getProperty("pelvelio.signalingUrl")!!)
        waitFor("peer authenticated") { state == ConnectionState.AUTHENTICATED }
        return this
    }

    fun call(target: String, mediaType: String) {
        requestedMedia = mediaType
        signaling.requestCall(target, mediaType)
    }

    fun accept(callId: String) = signaling.acceptCall(callId)

    fun send(text: String) = webRtc.sendTextMessage(text)

    fun chat(text: String) = send(JSONObject().put("type", "chat-text").put("sender", number).put("text", text).toString())

    fun close() {
        webRtc.closeAll()
        signaling.disconnect()
    }

    override fun onConnectionStateChanged(state: ConnectionState) {
        this.state = state
        if (state == ConnectionState.CONNECTED) {
            signaling.sendSimAuthInit(sim.identity.userNumber, sim.crypto.publicKeyHex, null)
        }
    }

    override fun onSimChallenge(nonce: String, timestamp: Long) {
        val signature = SimCrypto.signChallenge(sim.crypto.privateKeyHex, nonce, timestamp)
        signaling.sendSimAuthVerify(sim.identity.userNumber, nonce, signature, "Peer ${sim.identity.userNumber}")
    }

    override fun onSimAuthSuccess(providerId: String, providerName: String) {}
    override fun onSimAuthFailure(error: String) { failures += error }
    override fun onCallProgress(message: String) {}
    override fun onCallRinging(targetNumber: String, targetDisplayName: String, callId: String) {}

    override fun onCallAccepted(callId: String, targetNumber: String) {
        accepted += callId
        mediaByCall[callId] = requestedMedia
        val isData = requestedMedia == "data"
        webRtc.createPeerConnection(callId, targetNumber, emptyList(), true, false, isData)
        webRtc.createOffer(callId) { signaling.sendOffer(callId, it.description, requestedMedia) }
    }

    override fun onCallEnded(callId: String) {
        ended += callId
        webRtc.closeParticipant(callId)
    }

    override fun onCallFailed(reason: String) { failures += reason }

    override fun onIncomingCall(callId: String, callerNumber: String, callerDisplayName: String, mediaType: String) {
        incoming += callId to mediaType
        mediaByCall[callId] = mediaType
        if (autoAccept || mediaType == "data") accept(callId)
    }

    override fun onRemoteOffer(callId: String, sdp: String, mediaType: String) {
        offers += callId
        webRtc.createPeerConnection(callId, "", emptyList(), false, false, mediaType == "data")
        webRtc.handleRemoteOffer(callId, sdp) { signaling.sendAnswer(callId, it.description) }
    }

    override fun onRemoteAnswer(callId: String, sdp: String) = webRtc.handleRemoteAnswer(callId, sdp)

    override fun onRemoteIceCandidate(callId: String, candidateObj: JSONObject) = webRtc.addRemoteIceCandidate(
        callId,
        IceCandidate(candidateObj.optString("sdpMid"), candidateObj.optInt("sdpMLineIndex"), candidateObj.optString("candidate"))
    )

    override fun onLocalIceCandidate(callId: String, candidate: IceCandidate) = signaling.sendIceCandidate(
        callId,
        JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)
    )

    override fun onIceConnectionChange(callId: String, state: PeerConnection.IceConnectionState) {}
    override fun onRemoteVideoTrackAdded(callId: String, track: VideoTrack) {}
    override fun onRemoteVideoTrackRemoved(callId: String) {}
    override fun onDataChannelMessage(callId: String, text: String) { messages += text }
    override fun onDataChannelBinary(callId: String, bytes: ByteArray) {}
    override fun onDataChannelStateChange(callId: String, isOpen: Boolean) {}

    companion object {
        /** Every peer made, for AppTest to close after the test. */
        val made = CopyOnWriteArrayList<TestPeer>()
    }
}

/**
 * Each test gets a new Application, but androidx's AndroidViewModelFactory keeps the first one it
 * saw in a static, so MainViewModel would run on an earlier test's Application (its SimManager and
 * SignalingClient). This rule forgets it; give it a lower order than the rule that launches the
 * activity.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Answers the document picker the activity started last (CreateDocument / GetContent) with the
 * given file, so the activity's own launcher callback runs. Returns the picker's intent.
 */
fun android.app.Activity.deliverDocument(file: java.io.File): android.content.Intent {
    val request = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(
        request, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file))
    )
    shadowOf(Looper.getMainLooper()).idle()
    return request
}

/** Starts MainActivity as Android would and waits until the app has signed in. */
fun openApp(): org.robolectric.android.controller.ActivityController<MainActivity> =
    org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().also { it.get().viewModel.awaitSignedIn() }

/** Waits until the app has its SIM and signaling is authenticated; returns its own full number. */
fun MainViewModel.awaitSignedIn(): String {
    waitFor("app signed in", 30_000) {
        simProfile.value != null && connectionState.value == ConnectionState.AUTHENTICATED
    }
    return simProfile.value!!.identity.fullNumber
}

/** Runs the main looper for ms, failing as soon as the condition stops holding. */
fun holdsFor(what: String, ms: Long, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    waitFor(what, ms + 5_000) {
        check(condition()) { "No longer $what" }
        System.currentTimeMillis() >= end
    }
}

/**
 * The Application alone, as after a start with a saved SIM and no activity: a SIM from the server
 * through its own SimManager, then its own SignalingClient connected and authenticated. Returns
 * the app's number.
 */
fun signInApplication(app: PelveLioApplication): String {
    val sim = kotlinx.coroutines.runBlocking {
        app.simManager.provisionNewDedicatedSim(System.getProperty("pelvelio.serverUrl")!!)
    }!!
    app.signalingClient.connect(System.getProperty("pelvelio.signalingUrl")!!)
    waitFor("application authenticated") { app.signalingClient.currentState == ConnectionState.AUTHENTICATED }
    return sim.identity.fullNumber
}

/** Whether some node shows [text] (as part of its text). */
fun androidx.compose.ui.test.SemanticsNodeInteractionsProvider.showing(text: String): Boolean =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/**
 * Puts [number] on the Dialer's display the way a user pastes it: on the clipboard, then a long
 * press on the display (the first long-clickable node), whose action is invoked directly.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.pasteIntoDialer(context: Context, number: String) {
    context.getSystemService(android.content.ClipboardManager::class.java)!!
        .setPrimaryClip(android.content.ClipData.newPlainText("number", number))
    val longClick = androidx.compose.ui.semantics.SemanticsActions.OnLongClick
    onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(longClick))[0]
        .fetchSemanticsNode().config[longClick].action!!.invoke()
    waitForIdle()
}

/**
 * androidx's FileProvider keeps each authority's roots in a static, which would hold an earlier
 * test's data directory, so getUriForFile would refuse this test's files. This rule forgets them.
 */
class FreshFileProviderRoots : ExternalResource() {
    override fun before() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as java.util.HashMap<*, *>).clear()
    }
}
