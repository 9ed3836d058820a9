/*
 * Drives MainActivity under Robolectric through whole calls, with TestPeer objects playing the
 * remote side over signaling and WebRTC. It checks the screen, the view model's state and the
 * recorded call history. Each test signs in, connects its peers, acts through the UI, and then
 * waits on conditions with waitFor or checks with holdsFor that one keeps holding. HeldMessage
 * parks an app thread at a chosen log line, which lets the race tests force a hang-up ahead of
 * late ringing, a late offer or a connection close.
 */
package com.pelvelio.app.android.intercom

import android.app.NotificationManager
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.telecom.PelveLioConnection
import com.pelvelio.app.android.intercom.telecom.RingbackPlayer
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Outgoing, incoming, failed and conference calls through the app's call screens, against TestPeers. */
@RunWith(RobolectricTestRunner::class)
class CallTest : AppTest() {
    /**
     * Lower order wraps outer: this rule applies first, before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val screen = LockedScreen()

    /**
     * Innermost rule: it launches MainActivity after the two above have applied and finishes it
     * before they end.
     */
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the view model of the activity the rule currently holds.
     */
    private val vm get() = compose.activity.viewModel

    /** Dials by pasting; the short default screen leaves the Call button off screen, so its action is invoked. */
    private fun dial(number: String) {
        compose.pasteIntoDialer(compose.activity, number)
        // Invoking the OnClick action calls the button's handler directly, with no touch at its
        // position, so it works while the button is off screen.
        compose.onNodeWithContentDescription("Call").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun outgoingAudioCallRingsConnectsMutesSwitchesSpeakerAndHangsUpIntoHistory() {
        vm.awaitSignedIn()
        // The peer rings but does not answer until accept is called, so the Ringing… screen can be
        // checked first.
        val peer = TestPeer(compose.activity).apply { autoAccept = false }.connect()
        dial(peer.number)

        waitFor("ringing") { peer.incoming.isNotEmpty() && compose.showing("Ringing…") }
        // The first element of each incoming entry is the call id, which accept and ended are
        // keyed by.
        val callId = peer.incoming.single().first
        peer.accept(callId)
        // Waiting for the timer to show 00:02 guarantees at least two connected seconds, which the
        // duration check at the end relies on.
        waitFor("connected with the timer running") { peer.webRtc.isDataChannelOpen() && compose.showing("00:02") }

        // Mute is pressed twice, so both directions of the toggle must reach the view model.
        compose.onNodeWithContentDescription("Mute").performClick()
        waitFor("muted") { vm.isMicMuted.value }
        compose.onNodeWithContentDescription("Mute").performClick()
        waitFor("unmuted") { !vm.isMicMuted.value }
        compose.onNodeWithContentDescription("Speaker").performClick()
        waitFor("speaker on") { vm.isSpeakerOn.value }

        compose.onNodeWithContentDescription("Hang up").performClick()
        waitFor("peer told the call ended") { callId in peer.ended }
        // Checked right after the peer hears of the end, without waiting, so the app must already
        // be idle by then.
        assertEquals(AppCallState.IDLE, vm.callState.value)
        val record = vm.callHistory.value.single { it.peerNumber == peer.number }
        assertEquals(CallType.OUTGOING, record.callType)
        assertTrue("duration ${record.durationSeconds}", record.durationSeconds >= 2)
    }

    @Test
    fun incomingVideoCallIsAcceptedOnTheVideoStageWithItsTrafficShownAndGoesPictureInPicture() {
        val own = vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).connect()
        // autoAccept is left on here; the peer places a video call to the app's own number.
        peer.call(own, "video")
        waitFor("incoming screen") { compose.showing("Incoming video call") }
        compose.onNodeWithText("Accept").performClick()

        waitFor("peer connected") { peer.webRtc.isDataChannelOpen() }
        // Accepting a video call must open the video stage with no further action.
        assertTrue(vm.isVideoStageOpen.value)
        // 4 KB over the data channel, of a kind the app ignores.
        peer.send("""{"type":"padding","pad":"${"x".repeat(4096)}"}""")
        // The padding message is 25 + 4096 + 2 = 4123 bytes of JSON, so on its own it takes the
        // received count past 4096.
        waitFor("diagnostics count the bytes") { (vm.callDiagnostics.value?.bytesReceived ?: 0) > 4096 }
        // The regex needs a down arrow, a number without a leading zero, and KB, so a shown "↓ 0
        // KB" does not pass.
        waitFor("traffic shown in KB") {
            compose.onAllNodes(hasText("↓ ", substring = true)).fetchSemanticsNodes().any { node ->
                node.config[SemanticsProperties.Text].any { Regex("↓ [1-9]\\d* KB").containsMatchIn(it.text) }
            }
        }

        // On the stage, the Video button must close the stage back to the call screen, which the
        // Add participant field marks.
        compose.onNodeWithContentDescription("Video").performClick()
        waitFor("stage closed to the call screen") { !vm.isVideoStageOpen.value && compose.showing("Add participant") }
        // Calls the activity's user-leave hint as pressing Home would, and the activity must be in
        // picture-in-picture right afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(compose.activity)
        assertTrue("picture-in-picture on leaving", compose.activity.isInPictureInPictureMode)

        compose.onNodeWithContentDescription("Hang up").performClick()
        waitFor("call over") { vm.callState.value == AppCallState.IDLE }
        val record = vm.callHistory.value.single { it.peerNumber == peer.number }
        assertEquals(CallType.INCOMING, record.callType)
        assertEquals("video", record.mediaType)
    }

    @Test
    fun unreachableBusyDeclinedAndCancelledCallsAreRecordedAsMissed() {
        val own = vm.awaitSignedIn()
        // No peer has this number, so the call must fail as unreachable and be recorded as missed.
        dial("4099999")
        waitFor("unreachable shown") { compose.showing("May be Unreachable") }
        waitFor("call reset") { vm.callState.value == AppCallState.IDLE }
        assertEquals(listOf(CallType.MISSED), vm.callHistory.value.filter { it.peerNumber == "4099999" }.map { it.callType })

        val peer = TestPeer(compose.activity).apply { autoAccept = false }.connect()
        dial(peer.number)
        waitFor("peer rings") { peer.incoming.isNotEmpty() }
        // The peer rejects with the reason Busy, which the app must show together with the number.
        peer.signaling.rejectCall(peer.incoming.last().first, "Busy")
        waitFor("busy shown") { compose.showing("${peer.number} is Busy") }
        waitFor("call reset after busy") { vm.callState.value == AppCallState.IDLE }

        peer.call(own, "audio")
        waitFor("incoming screen") { compose.showing("Incoming audio call") }
        // After busy, this decline and the caller's cancel of the next call make the second and
        // third missed records for this peer.
        compose.onNodeWithText("Decline").performClick()
        waitFor("caller told") { peer.ended.isNotEmpty() }
        peer.call(own, "audio")
        waitFor("incoming screen again") { compose.showing("Incoming audio call") }
        // Sent with a null call id and the reason Cancelled while the incoming screen is up.
        peer.signaling.endCall(null, own, "Cancelled")
        waitFor("ringing stopped") { vm.callState.value == AppCallState.IDLE && !compose.showing("Incoming audio call") }
        assertEquals(List(3) { CallType.MISSED }, vm.callHistory.value.filter { it.peerNumber == peer.number }.map { it.callType })
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)
        // The id is the number's hash masked to 0..32767, plus 4000. A hash of 0x12345 gives
        // 0x2345 = 9029 and id 13029, and a notification must be posted under that id.
        assertNotNull(shadowOf(notifications).getNotification((peer.number.hashCode() and 0x7FFF) + 4000))
    }

    /**
     * Reads the private isPlaying flag by reflection; getBoolean(null) works only because the
     * field is static.
     */
    private fun ringbackPlaying() =
        RingbackPlayer::class.java.getDeclaredField("isPlaying").apply { isAccessible = true }.getBoolean(null)

    @Test
    fun unansweredCallsTimeOutOnBothSidesAndAreRecordedOnce() {
        val own = vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).apply { autoAccept = false }.connect()
        dial(peer.number)
        waitFor("ringing") { peer.incoming.isNotEmpty() && compose.showing("Ringing…") }
        // Advances the main looper's clock by 45 seconds at once, running every task due in that
        // span, so a ringing timeout within it fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        waitFor("no answer shown, ringback stopped and the callee told") {
            compose.showing("No answer from ${peer.number}") && !ringbackPlaying() && peer.incoming.single().first in peer.ended
        }
        waitFor("call reset") { vm.callState.value == AppCallState.IDLE }

        // Robolectric's TelecomManager shadow records incoming calls, and allowing the last one
        // makes the app create its connection for that call.
        val telecom = shadowOf(compose.activity.getSystemService(TelecomManager::class.java))
        peer.call(own, "audio")
        waitFor("incoming screen") { compose.showing("Incoming audio call") }
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall) as PelveLioConnection
        // The two ended entries are the outgoing call that got no answer and this incoming call
        // ringing out.
        waitFor("rung out and the caller told") { // a second of the main looper's clock each turn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            peer.ended.size == 2 && vm.callState.value == AppCallState.IDLE
        }
        // The telecom connection itself must end disconnected, not just the app's state.
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        // Exactly two missed records, one for each timed-out call, with no duplicate from the
        // timeout firing on both sides.
        assertEquals(List(2) { CallType.MISSED }, vm.callHistory.value.filter { it.peerNumber == peer.number }.map { it.callType })
    }

    /**
     * Holds the app's thread that logs the first line holding all the given texts, until released or
     * for at most [seconds]; what the test does meanwhile comes before the rest of that thread's work.
     */
    private class HeldMessage(private vararg val texts: String, private val seconds: Long = 30) :
        PrintStream(OutputStream.nullOutputStream()) {
        /**
         * Counted down by the first matching line only, and its count then keeps later matches
         * from holding.
         */
        private val held = CountDownLatch(1)
        /**
         * Counted down by release; until then the held thread waits on it.
         */
        private val released = CountDownLatch(1)
        /**
         * Written by the logging thread and read by the test thread, hence volatile.
         */
        @Volatile var thread: Thread? = null

        init {
            // Robolectric writes Log output to this stream, so creating a HeldMessage starts
            // watching at once and replaces any stream set before it.
            ShadowLog.stream = this
        }

        override fun println(line: String?) {
            // No line is passed on: the override never calls super, and the base stream discards
            // what it gets.
            if (line != null && texts.all { it in line } && held.count > 0) {
                thread = Thread.currentThread()
                held.countDown()
                // The wait is bounded, so if release never comes, the thread goes on after the
                // given number of seconds.
                released.await(seconds, TimeUnit.SECONDS)
            }
        }

        /**
         * Waits until the hold has happened, so the caller knows the thread is parked.
         */
        fun awaitHeld() = waitFor("${texts.joinToString()} held") { held.count == 0L }

        fun release() {
            // The stream is detached before the thread is let go, so the lines it logs next do not
            // come here.
            ShadowLog.stream = null
            released.countDown()
        }
    }

    @Test
    fun aHangUpBeforeTheLateRingingOrOfferArrivesStaysAHangUp() {
        val own = vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).apply { autoAccept = false }.connect()
        // Checks that nothing late revives the call: the app stays idle and silent for a second,
        // and then a fresh incoming call must still ring.
        fun staysIdleAndTheNextCallRings() {
            holdsFor("idle with no ringback", 1000) { vm.callState.value == AppCallState.IDLE && !ringbackPlaying() }
            peer.call(own, "audio")
            waitFor("the next call rings") { compose.showing("Incoming audio call") }
        }

        // Outgoing: hung up before the server's call-ringing comes back.
        val ringing = HeldMessage("WebSocket Received", "\"type\":\"call-ringing\"", peer.number)
        dial(peer.number)
        // The app's receiving thread is now parked on logging the call-ringing message, before
        // acting on it, so the hang-up below comes first.
        ringing.awaitHeld()
        compose.onNodeWithContentDescription("Hang up").performClick()
        waitFor("callee told") { peer.ended.isNotEmpty() }
        // The late call-ringing is handled only now, after the hang-up, and must not bring the
        // ringing back.
        ringing.release()
        staysIdleAndTheNextCallRings()

        // Incoming: answered, then hung up before the caller's offer comes.
        val offer = HeldMessage("WebSocket Received", "\"type\":\"offer\"")
        // Answers the incoming call that the first half's check left ringing.
        compose.onNodeWithText("Accept").performClick()
        // The offer is held the same way, so the hang-up lands between answering and the offer.
        offer.awaitHeld()
        compose.onNodeWithContentDescription("Hang up").performClick()
        // One ended entry for each of this test's two hang-ups.
        waitFor("caller told") { peer.ended.size == 2 }
        offer.release()
        staysIdleAndTheNextCallRings()
    }

    @Test
    fun aHangUpWhileTheRingingIsHandledStaysAHangUp() {
        vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).apply { autoAccept = false }.connect()
        // onCallRinging logs this between its idle check and the ringback; the hold ends by itself
        // once a hang-up waits for the ringing to finish.
        val ringing = HeldMessage("Updated presence for ${peer.number} -> true", seconds = 3)
        dial(peer.number)
        // The dialing side is now parked inside its ringing handling.
        ringing.awaitHeld()
        compose.onNodeWithContentDescription("Hang up").performClick()
        waitFor("callee told") { peer.ended.isNotEmpty() }
        ringing.release()
        // After the held ringing finishes, nothing may restart the ringback or leave the idle
        // state.
        holdsFor("idle with no ringback", 1000) { vm.callState.value == AppCallState.IDLE && !ringbackPlaying() }
    }

    @Test
    fun aConnectionThatEndsWhileTheUserHangsUpLeavesTheNextCallRinging() {
        vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).connect()
        dial(peer.number)
        waitFor("connected") { vm.callState.value == AppCallState.CONNECTED && peer.webRtc.isDataChannelOpen() }
        // The peer's side goes away, and the app's connection thread is held where it reports it
        val closed = HeldMessage("ICE Connection State [${vm.activeCallId.value}]: CLOSED")
        // Closing the peer's side drives the app's ICE state to CLOSED, and the log line for it is
        // then held.
        peer.webRtc.closeAll()
        closed.awaitHeld()
        // The next call must ring rather than be answered at once.
        peer.autoAccept = false
        // That thread goes on while the view model is busy with the hang-up and the next call
        synchronized(vm) {
            // The test holds the view model's monitor here, and the released thread is expected to
            // block. The BLOCKED check confirms it has reached that point before the hang-up and
            // the next dial go ahead.
            closed.release()
            waitFor("connection thread waiting") { closed.thread?.state == Thread.State.BLOCKED }
            // The hang-up and the redial happen while the stale close waits, so it can only run
            // after the new call exists.
            compose.onNodeWithContentDescription("Hang up").performClick()
            dial(peer.number)
            waitFor("next call placed") { peer.incoming.size == 2 }
        }
        // Leaving the block lets the stale close run; this waits until the new call has either
        // rung or ended.
        waitFor("the ringing handled") { ringbackPlaying() || vm.callState.value == AppCallState.IDLE }
        // The late close must not end the new call, which has to stay ringing, with ringback, for
        // a full second.
        holdsFor("ringing", 1000) { vm.callState.value == AppCallState.RINGING && ringbackPlaying() }
    }

    @Test
    fun participantsJoinByAddingANumberAndByAcceptingAnInvitation() {
        val own = vm.awaitSignedIn()
        // Three peers: one the app answers, one it adds, and one that calls in during the call.
        val first = TestPeer(compose.activity).connect()
        val added = TestPeer(compose.activity).connect()
        val caller = TestPeer(compose.activity).connect()
        first.call(own, "audio")
        waitFor("incoming screen") { compose.showing("Incoming audio call") }
        compose.onNodeWithText("Accept").performClick()
        // Both ends' data channels are checked, so the first call is up on each side.
        waitFor("first call connected") { first.webRtc.isDataChannelOpen() && vm.webRtcManager.isDataChannelOpen() }

        // The number is typed into the field found by its Add participant text.
        compose.onNodeWithText("Add participant").performTextInput(added.number)
        compose.onNodeWithText("Add").performClick()
        waitFor("added party connected") {
            added.webRtc.isDataChannelOpen() && vm.conferenceParticipants.value.any { it.peerNumber == added.number && it.isConnected }
        }
        // A roster counts when one message holds conference-roster and every given number, matched
        // by substring.
        fun TestPeer.gotRoster(vararg numbers: String) = messages.any { m -> "conference-roster" in m && numbers.all { it in m } }
        waitFor("roster reached the added party") { added.gotRoster(first.number) }

        caller.call(own, "audio")
        // A call arriving during a connected call shows as an invitation rather than the plain
        // incoming screen.
        waitFor("invitation") { compose.showing("Conference invitation") }
        compose.onNodeWithText("Join").performClick()
        waitFor("caller joined and connected") { caller.webRtc.isDataChannelOpen() && !compose.showing("Conference invitation") }
        assertTrue(vm.conferenceParticipants.value.any { it.peerNumber == caller.number })
        // The roster must reach the earlier party with the newcomer in it, and reach the newcomer
        // with everyone who joined before.
        waitFor("roster with the caller reached the first party and the caller") {
            first.gotRoster(caller.number) && caller.gotRoster(first.number, added.number)
        }

        // The caller, the last to join, leaves; the call goes on with the others.
        caller.signaling.endCall(caller.accepted.single(), own, "Ended")
        caller.webRtc.closeAll()
        waitFor("caller gone") { vm.conferenceParticipants.value.none { it.peerNumber == caller.number } }
        // The app must stay connected to the other two for a full second after one participant
        // leaves.
        holdsFor("in the call with the others", 1000) {
            vm.callState.value == AppCallState.CONNECTED && first.webRtc.isDataChannelOpen() && added.webRtc.isDataChannelOpen()
        }
        // A single hang-up must end the call for both remaining parties.
        compose.onNodeWithContentDescription("Hang up").performClick()
        waitFor("both told") { first.ended.isNotEmpty() && added.ended.isNotEmpty() }
    }
}
