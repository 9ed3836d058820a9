/*
 * Tests what Android starts outside MainActivity: the ConnectionService's PelveLioConnection for
 * incoming and outgoing calls, the boot receiver and watchdog alarm, and the Application's
 * screen-on and network callbacks. It also covers the ICE restart on a new network, restoring the
 * SIM backup after a reinstall, and moving legacy JSON data into the database. Tests either open
 * the app with openApp or sign in the bare Application with signInApplication. They drive the
 * system side through TestPeer parties on the test server and Robolectric shadows of Telecom,
 * AlarmManager, ConnectivityManager and the started-intent queues. Private state such as the
 * service's ringtone and the client's last-activity time is reached by reflection.
 */
package com.pelvelio.app.android.intercom

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.database.PelveLioDatabaseHelper
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.service.BootReceiver
import com.pelvelio.app.android.intercom.service.CallForegroundService
import com.pelvelio.app.android.intercom.service.WatchdogReceiver
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import com.pelvelio.app.android.intercom.signaling.SignalingClient
import com.pelvelio.app.android.intercom.signaling.SignalingListener
import com.pelvelio.app.android.intercom.sim.SimManager
import com.pelvelio.app.android.intercom.telecom.PelveLioConnection
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.util.DataSource

/**
 * What Android starts besides the activity: Telecom's connections (job 18), the boot receiver and
 * the watchdog alarm (19), the Application's system-event and network receivers (3), the view
 * model's ICE restart on a new network (7), and the SIM backup restored after a reinstall (2).
 */
@RunWith(RobolectricTestRunner::class)
class SystemStartsTest : AppTest() {
    /**
     * Both rules run before any test calls openApp, so the keyguard is locked and the view model
     * factory is reset before MainActivity exists.
     */
    @get:Rule(order = 0)
    val screen = LockedScreen()

    @get:Rule(order = 1)
    val factory = FreshViewModelFactory()

    /**
     * The Application Robolectric created for this test; the shadows below wrap its system
     * services.
     */
    private val app = ApplicationProvider.getApplicationContext<PelveLioApplication>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))

    /** The system hands the app's latest reported incoming call to its ConnectionService. */
    private fun incomingConnection(reported: Int = 1): PelveLioConnection {
        // Waiting for an exact count lets a second call pass reported = 2 instead of picking up
        // the first call again. allowIncomingCall has the shadow create the connection through the
        // app's ConnectionService.
        waitFor("incoming call reported to Telecom") { telecom.allIncomingCalls.size == reported }
        return telecom.allowIncomingCall(telecom.lastIncomingCall) as PelveLioConnection
    }

    /**
     * Each nextStartedService call removes one intent and returns null when none remain, which
     * ends the sequence; a call whose result is ignored therefore just empties the queue.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Runs the main-looper tasks that are already due, so a broadcast or an alarm has been handled
     * by the time the next assertion runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Robolectric's RingtoneManager gives a playable default ringtone. */
    private fun ringtoneAvailable() {
        // Registers 60 s of media for the default ringtone URI so ShadowMediaPlayer can prepare
        // it, and sets a nonzero ring-stream volume.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    /**
     * CallForegroundService keeps its ringtone in a static field; a null field and a stopped
     * ringtone both count as not ringing.
     */
    private fun ringing() = (CallForegroundService::class.java.getDeclaredField("ringtone")
        .apply { isAccessible = true }.get(null) as Ringtone?)?.isPlaying == true

    /** Records the Application's signaling states through its activeSignalingListener slot. */
    private fun recordStates(): MutableList<ConnectionState> {
        val states = CopyOnWriteArrayList<ConnectionState>()
        // A dynamic proxy implements every SignalingListener method but records only
        // onConnectionStateChanged. Each call returns null, which is fine for the Unit callbacks
        // the client invokes.
        app.activeSignalingListener = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(SignalingListener::class.java)
        ) { _, method, args ->
            if (method.name == "onConnectionStateChanged") states += args[0] as ConnectionState
            null
        } as SignalingListener
        return states
    }

    private fun authenticated() = app.signalingClient.currentState == ConnectionState.AUTHENTICATED

    @Test
    fun systemCallUiSilencesAnswersMutesAndEndsAnIncomingCallWhileTheAppIsOpen() {
        ringtoneAvailable()
        // openApp returns only after sign-in, so the app's number is known and reachable when the
        // caller dials it.
        val viewModel = openApp().get().viewModel
        val caller = TestPeer(app).connect()
        caller.call(viewModel.simProfile.value!!.identity.fullNumber, "video")
        val connection = incomingConnection()
        waitFor("ringing") { viewModel.callState.value == AppCallState.INCOMING && ringing() }
        val callId = viewModel.incomingCallInfo.value!!.first
        // The Telecom connection carries the same call id the view model shows, so both sides
        // describe one call.
        assertEquals(callId, connection.callId)
        assertEquals(caller.number, connection.peerNumber)
        assertTrue(connection.isIncoming && connection.isVideo)
        assertEquals(Connection.STATE_RINGING, connection.state)

        // Silencing stops only the ringtone; the call stays INCOMING until it is answered.
        connection.onSilence()
        assertFalse(ringing())
        assertEquals(AppCallState.INCOMING, viewModel.callState.value)
        // The wait also requires the caller's data channel to be open, which shows the WebRTC
        // session was set up and not just the state flag.
        connection.onAnswer(0)
        waitFor("answered") { viewModel.callState.value == AppCallState.CONNECTED && caller.webRtc.isDataChannelOpen() }
        @Suppress("DEPRECATION")
        connection.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER))
        assertTrue(viewModel.isMicMuted.value)
        connection.onHold()
        assertEquals(Connection.STATE_HOLDING, connection.state)
        connection.onUnhold()
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        // Disconnecting from the system side returns the app to IDLE and sends call-ended to the
        // caller for the same id.
        connection.onDisconnect()
        waitFor("ended") { viewModel.callState.value == AppCallState.IDLE && callId in caller.ended }
    }

    @Test
    fun outgoingCallIsReportedAsADialingConnectionThatFollowsTheCall() {
        val viewModel = openApp().get().viewModel
        // Turning off auto-accept makes the callee only ring, which keeps the connection in
        // DIALING until accept is called.
        val callee = TestPeer(app).connect().apply { autoAccept = false }
        viewModel.startCall(callee.number, "video")
        val connection = telecom.allowOutgoingCall(telecom.onlyOutgoingCall) as PelveLioConnection
        assertEquals(callee.number, connection.peerNumber)
        assertFalse(connection.isIncoming)
        assertTrue(connection.isVideo)
        waitFor("ringing") { callee.incoming.isNotEmpty() }
        assertEquals(Connection.STATE_DIALING, connection.state)
        callee.accept(callee.incoming.single().first)
        waitFor("active") { viewModel.callState.value == AppCallState.CONNECTED && connection.state == Connection.STATE_ACTIVE }
        // endCall moves the connection to DISCONNECTED synchronously, since the assertion does not
        // wait.
        viewModel.endCall()
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)

        // Ended from the system's call UI while it rings: the app ends it too and tells the callee.
        viewModel.startCall(callee.number, "audio")
        // There are now two outgoing calls, so the newest one is taken.
        val ringing = telecom.allowOutgoingCall(telecom.lastOutgoingCall) as PelveLioConnection
        waitFor("ringing again") { callee.incoming.size == 2 && viewModel.callState.value == AppCallState.RINGING }
        ringing.onDisconnect()
        waitFor("ended") { viewModel.callState.value == AppCallState.IDLE && callee.incoming.last().first in callee.ended }
    }

    @Test
    fun afterTheAppIsClosedTheSystemCallUiAnswersEndsAndRejectsOverSignaling() {
        // The controller is kept so the activity can be paused, stopped and destroyed later.
        val activity = openApp()
        val number = activity.get().viewModel.awaitSignedIn()
        val caller = TestPeer(app).connect()
        // A call still open when the app closes ends with it
        activity.get().viewModel.startCall(caller.number, "audio")
        waitFor("connected") { activity.get().viewModel.callState.value == AppCallState.CONNECTED && caller.webRtc.isDataChannelOpen() }
        // Destroying the activity ends the open call, and the caller receives its call-ended.
        activity.pause().stop().destroy()
        waitFor("ended with the app") { caller.incoming.single().first in caller.ended }
        // With the activity gone, the call still reaches Telecom, so the connection has to work
        // without any UI.
        caller.call(number, "audio")
        val first = incomingConnection()
        assertEquals(caller.number, first.peerNumber)
        first.onAnswer(0)
        waitFor("answered") { first.callId in caller.accepted }
        // Drains every activity started so far; answering must have launched one with the
        // accept-call action.
        val shown = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(shown.toString(), "com.pelvelio.app.android.intercom.ACTION_ACCEPT_CALL" in shown)
        first.onDisconnect()
        waitFor("ended") { first.callId in caller.ended }

        caller.call(number, "audio")
        val second = incomingConnection(reported = 2)
        // Rejecting ends the call for the caller and leaves no connection registered as active.
        second.onReject()
        waitFor("rejected") { second.callId in caller.ended }
        assertNull(PelveLioConnection.activeConnection)
    }

    @Test
    fun bootStartsStandbyAndTheWatchdog() {
        // Cancelling and draining first ensures only the boot's own alarm and service are counted.
        WatchdogReceiver.cancel(app)
        startedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals("com.pelvelio.app.android.intercom.ACTION_STANDBY", startedServices().single().action)
        assertEquals(WatchdogReceiver::class.java.name, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.component?.className)
        WatchdogReceiver.cancel(app)
        // Delivered directly with TIME_CHANGED, the receiver ignores it: no service starts and no
        // alarm is set.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(startedServices().isEmpty() && alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun watchdogReconnectsUnhealthySignalingAndReschedulesEveryTick() {
        signInApplication(app)
        val states = recordStates()
        // Fires the single alarm and checks that exactly one new alarm is set at least 290 s
        // ahead, so every tick reschedules the next one.
        fun tick() {
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            idle()
            val next = alarms.scheduledAlarms.single()
            assertTrue(next.triggerAtTime >= SystemClock.elapsedRealtime() + 290_000)
        }

        // The client was active just now, so for 500 ms no state change is recorded.
        tick() // healthy: left alone
        holdsFor("no reconnect", 500) { states.isEmpty() }

        // Backdating the last activity by 46 s puts it just past the silence limit the next tick
        // checks.
        SignalingClient::class.java.getDeclaredField("lastActivityTimestamp").apply { isAccessible = true }
            .setLong(app.signalingClient, System.currentTimeMillis() - 46_000)
        tick() // silent for over 45 s
        // The watchdog restarts the quiet session: DISCONNECTED is recorded, then the client signs
        // in again.
        waitFor("reconnected after silence") { ConnectionState.DISCONNECTED in states && authenticated() }

        // After an explicit disconnect the client is not authenticated; clearing the list means
        // only the next tick's transitions are counted.
        app.signalingClient.disconnect()
        states.clear()
        tick() // not authenticated
        waitFor("reconnected") { ConnectionState.CONNECTING in states && authenticated() }

        WatchdogReceiver.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun systemEventsAndANewNetworkReconnectTheApplicationOnlyWhenDisconnected() {
        signInApplication(app)
        app.signalingClient.disconnect()
        startedServices()
        // While disconnected, screen-on reconnects the client and starts exactly one service, the
        // standby one.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor("reconnected on screen on") { authenticated() }
        assertEquals("com.pelvelio.app.android.intercom.ACTION_STANDBY", startedServices().single().action)
        val network = ShadowNetwork.newInstance(7)
        // The callbacks the Application registered with ConnectivityManager; calling onAvailable
        // on them simulates a new network.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        app.signalingClient.disconnect()
        callbacks.forEach { it.onAvailable(network) }
        waitFor("reconnected on a new network") { authenticated() }

        // Now authenticated: the same screen-on and network events must leave the session alone,
        // and the proxy would record any state change.
        val states = recordStates()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        callbacks.forEach { it.onAvailable(network) }
        holdsFor("session kept", 500) { states.isEmpty() }
    }

    @Test
    fun newNetworkDuringACallRestartsIceWithANewOffer() {
        val viewModel = openApp().get().viewModel
        val callee = TestPeer(app).connect()
        viewModel.startCall(callee.number, "audio")
        waitFor("call connected") { viewModel.callState.value == AppCallState.CONNECTED && callee.webRtc.isDataChannelOpen() }
        val callId = viewModel.activeCallId.value!!
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(8)) }
        // Two offers for the same call id: the first one and the one sent for the ICE restart on
        // the new network.
        waitFor("second offer") { callee.offers.count { it == callId } == 2 }
        viewModel.endCall()
    }

    @Test
    fun simBackupIsRestoredAfterReinstallSkippingBackupsThatFailToDecryptOrMatch() {
        // Provisioning through the real SimManager also writes the encrypted backup into the
        // public documents folder read below; runBlocking is needed because the call suspends.
        val sim = kotlinx.coroutines.runBlocking {
            app.simManager.provisionNewDedicatedSim(System.getProperty("pelvelio.serverUrl")!!)
        }!!
        @Suppress("DEPRECATION")
        val public = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PelveLio")
        val private = listOf(File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PelveLio"), File(app.filesDir, "PelveLio"))
        val backup = File(public, "pelvelio_identity.sim").readText()
        fun reinstall() {
            // Simulates a reinstall by clearing the SIM preferences and deleting the private
            // folders, while the public backup stays.
            app.getSharedPreferences("pelvelio_secure_sim_prefs", Context.MODE_PRIVATE).edit().clear().commit()
            private.forEach { it.deleteRecursively() }
        }
        fun assertRestored(restored: SimProfile?) {
            assertEquals(sim.identity.fullNumber, restored?.identity?.fullNumber)
            assertEquals(sim.crypto.privateKeyHex, restored?.crypto?.privateKeyHex)
        }

        reinstall()
        assertRestored(SimManager(app).activeSim)
        // Deleting the public backup before the second SimManager shows that the first restore
        // saved the SIM into the preferences.
        public.listFiles()!!.forEach { it.delete() }
        assertRestored(SimManager(app).activeSim) // kept in the preferences by the restore

        reinstall()
        public.listFiles()!!.forEach { it.delete() }
        // Reversing the hex ciphertext makes decryption fail, so this public backup has to be
        // skipped.
        val tampered = JSONObject(backup).apply { put("ciphertextHex", getString("ciphertextHex").reversed()) }
        File(public, "pelvelio_identity.sim").writeText(tampered.toString())
        // A readable SIM file with another number and a private key that does not belong to the
        // backed-up SIM, so it does not match and has to be skipped too.
        val otherKey = JSONObject(sim.toJson()).apply {
            getJSONObject("identity").put("fullNumber", "49999")
            getJSONObject("crypto").put("privateKeyHex", "11".repeat(32))
        }
        File(public, "PelveLio_SIM_49999.sim").writeText(otherKey.toString())
        // The untouched backup is placed in the internal files folder; the restore has to pass
        // over both bad public files and use this copy.
        private.last().mkdirs()
        File(private.last(), "pelvelio_identity.sim").writeText(backup)
        assertRestored(SimManager(app).activeSim)
    }

    @Test
    fun legacyChatHistoryMovesIntoTheNewDatabasePastABadEntryInTheLegacyContacts() {
        // Closing and deleting the database makes the next helper create it from scratch, which is
        // when the legacy JSON files are moved in.
        app.dbHelper.close()
        app.deleteDatabase(PelveLioDatabaseHelper.DATABASE_NAME)
        // The contacts array mixes a valid object with a bare string; the move keeps Ann and
        // passes over the bad entry.
        File(app.filesDir, "contacts_store.json").writeText("""[{"name":"Ann","number":"401"}, "bad"]""")
        val old = ChatMessage(senderNumber = "401", peerNumber = "401", text = "from before", isMine = false)
        File(app.filesDir, "chat_history.json").writeText(org.json.JSONArray().put(old.toJson()).toString())
        val db = PelveLioDatabaseHelper(app)
        assertEquals(listOf("Ann"), db.getAllContacts().map { it.name })
        assertEquals(listOf("from before"), db.getAllChatMessages().map { it.text })
    }
}
