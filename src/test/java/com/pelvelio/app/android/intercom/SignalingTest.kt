/*
 * Runs MainActivity under Robolectric against the test server and checks how its SignalingClient
 * handles three cases: a SIM whose key the server rejects, a second session for the same number,
 * and the server closing the socket. Each test waits for the view model to sign in, then acts
 * through a forged import, an extra Session or TestServer.server.closeSession. It observes the
 * results through client.currentState, viewModel.connectionState and the on-screen
 * "Connected"/"Disconnected" text. waitFor and holdsFor spin the main looper on wall-clock time,
 * so windows such as 1_500 or 2_500 ms are real milliseconds.
 */
package com.pelvelio.app.android.intercom

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.crypto.SimCrypto
import com.pelvelio.app.android.intercom.model.SimCryptoData
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.signaling.ConnectionState.AUTHENTICATED
import com.pelvelio.app.android.intercom.signaling.ConnectionState.CONNECTED
import com.pelvelio.app.android.intercom.signaling.ConnectionState.DISCONNECTED
import com.pelvelio.app.android.intercom.signaling.SignalingClient
import com.pelvelio.app.android.intercom.signaling.SignalingListener
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Signaling from the app's start: SIM auth failure, superseded sessions, reconnects. */
@RunWith(RobolectricTestRunner::class)
class SignalingTest : AppTest() {
    /**
     * Runs before the activity launches, so the view model created then is bound to this test's
     * Application and not an earlier one.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val screen = LockedScreen()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters rather than vals because the activity exists only once the compose rule has launched
     * it; each access reads the current activity's view model and client.
     */
    private val viewModel get() = compose.activity.viewModel
    private val client get() = viewModel.signalingClient
    /**
     * Filled by Session.connect and disconnected by closeSessions after each test, so no extra
     * socket outlives its test.
     */
    private val sessions = mutableListOf<Session>()

    @After
    fun closeSessions() = sessions.forEach { it.client.disconnect() }

    /** Another session from the app's own SignalingClient, signed in with the given SIM. */
    private inner class Session(val sim: SimProfile) : SignalingListener {
        /**
         * This Session is passed as the listener, so every server event for the extra connection
         * arrives in the overrides below.
         */
        val client = SignalingClient(ApplicationProvider.getApplicationContext(), this)
        /**
         * Volatile because the client's callbacks write it on their own thread while waitFor reads
         * it on the test thread.
         */
        @Volatile var state = DISCONNECTED
        val incoming = CopyOnWriteArrayList<Triple<String, String, String>>()
        val ended = CopyOnWriteArrayList<String>()

        /**
         * Registers itself before connecting, so the socket is still closed after the test even
         * when the wait for AUTHENTICATED times out.
         */
        fun connect() = apply {
            sessions += this
            client.connect(System.getProperty("pelvelio.signalingUrl")!!)
            waitFor("other session authenticated") { state == AUTHENTICATED }
        }

        /**
         * The handshake starts here: once the socket is CONNECTED, the client sends sim-auth-init
         * with the SIM's user number and public key, and the server answers with a challenge.
         */
        override fun onConnectionStateChanged(state: ConnectionState) {
            this.state = state
            if (state == CONNECTED) client.sendSimAuthInit(sim.identity.userNumber, sim.crypto.publicKeyHex, null)
        }
        /**
         * Signs the server's nonce and timestamp with the SIM's private key; if the server
         * accepts, the state moves to AUTHENTICATED through onConnectionStateChanged.
         */
        override fun onSimChallenge(nonce: String, timestamp: Long) = client.sendSimAuthVerify(
            sim.identity.userNumber, nonce, SimCrypto.signChallenge(sim.crypto.privateKeyHex, nonce, timestamp), "Other"
        )
        override fun onIncomingCall(callId: String, callerNumber: String, callerDisplayName: String, mediaType: String) {
            incoming += Triple(callId, callerNumber, mediaType)
        }
        override fun onCallEnded(callId: String) { ended += callId }
        /**
         * The remaining callbacks are no-ops; only the state, incoming calls and ended calls are
         * observed.
         */
        override fun onSimAuthSuccess(providerId: String, providerName: String) {}
        override fun onSimAuthFailure(error: String) {}
        override fun onCallProgress(message: String) {}
        override fun onCallRinging(targetNumber: String, targetDisplayName: String, callId: String) {}
        override fun onCallAccepted(callId: String, targetNumber: String) {}
        override fun onCallFailed(reason: String) {}
        override fun onRemoteOffer(callId: String, sdp: String, mediaType: String) {}
        override fun onRemoteAnswer(callId: String, sdp: String) {}
        override fun onRemoteIceCandidate(callId: String, candidateObj: JSONObject) {}
    }

    @Test
    fun importedSimWithAnotherKeyForAnIssuedNumberFailsAuthAndStaysConnected() {
        viewModel.awaitSignedIn()
        val sim = viewModel.simProfile.value!!
        // 32 random bytes become the seed of a new key pair. The pair is self-consistent but
        // differs from the key registered for this number, so the server's signature check must
        // fail.
        val seed = SimCrypto.bytesToHex(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val forged = sim.copy(crypto = SimCryptoData(seed, SimCrypto.derivePublicKeyFromSeed(seed)))
        val file = File(compose.activity.cacheDir, "forged.sim").apply { writeText(forged.toJson()) }
        assertTrue(viewModel.importSimFromUri(Uri.fromFile(file)))

        // The client is already authenticated, so force = true is passed to rerun the handshake,
        // which now uses the imported key.
        client.triggerInstantReconnect(force = true)
        // A lambda so that each check rereads the log and counts the failures logged so far.
        val failures = { ShadowLog.getLogsForTag("PelveLioApp").count { "auth failure: Invalid signature" in it.msg } }
        waitFor("sim-auth-failure") { failures() > 0 }
        // Exactly one failure and still CONNECTED for 1.5 s: after the rejection the client
        // neither retries auth nor drops the socket.
        holdsFor("connected, not retrying", 1_500) { failures() == 1 && client.currentState == CONNECTED }
        assertEquals(CONNECTED, viewModel.connectionState.value)
        compose.onNodeWithText("Connected").assertExists()
    }

    @Test
    fun secondSessionOfTheSameNumberSupersedesTheAppUntilAReconnectIsTriggered() {
        viewModel.awaitSignedIn()
        // The Session signs in with the app's own SIM, so the server sees two sessions for one
        // number.
        val other = Session(viewModel.simProfile.value!!).connect()
        waitFor("app superseded") { client.currentState == DISCONNECTED }
        holdsFor("down after being superseded", 2_500) { client.currentState == DISCONNECTED } // > first backoff step
        compose.onNodeWithText("Disconnected").assertExists()

        // Called without force; since the client is DISCONNECTED, this is enough to reconnect.
        client.triggerInstantReconnect()
        waitFor("app authenticated again") { viewModel.connectionState.value == AUTHENTICATED }
        // Signing in again pushes the other session off in turn: whichever session authenticated
        // last keeps the number.
        waitFor("other session superseded") { other.state == DISCONNECTED }
    }

    @Test
    fun serverClosingTheSocketReconnectsWithBackoffUnlessClosedNormally() {
        // The returned full number is the key closeSession uses to find the app's socket.
        val number = viewModel.awaitSignedIn()
        // 1000 is the WebSocket normal-closure code; closeSession returns true when it found a
        // session for the number.
        assertTrue(TestServer.server.closeSession(number, 1000, "Normal closure"))
        waitFor("closed normally") { client.currentState == DISCONNECTED }
        holdsFor("down after a normal closure", 2_500) { client.currentState == DISCONNECTED }
        client.triggerInstantReconnect()
        waitFor("app authenticated again") { client.currentState == AUTHENTICATED }

        // 1012 is a non-normal close code, so the client is expected to schedule its own
        // reconnect.
        assertTrue(TestServer.server.closeSession(number, 1012, "Service restart"))
        waitFor("dropped") { client.currentState == DISCONNECTED }
        val dropped = System.currentTimeMillis()
        waitFor("reconnected by itself") { viewModel.connectionState.value == AUTHENTICATED }
        // At least 900 ms between the drop and the new sign-in shows that a backoff delay was
        // applied rather than an instant retry.
        assertTrue(System.currentTimeMillis() - dropped >= 900)
    }
}
