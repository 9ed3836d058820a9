/*
 * Sends intents to an already running MainActivity through newIntent and checks calls, conference
 * legs, messages, files and chat navigation through both the view model and TestPeer's records.
 * openApp launches the activity lazily on first use, after the locked-screen and fresh view model
 * rules are in place, and viewModel re-reads it on each access. The last test instead builds its
 * own activity from a launch intent to check that recreation does not handle that intent a second
 * time.
 */
package com.pelvelio.app.android.intercom

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.contacts.model.CallType
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The intents MainActivity handles (job 16), delivered to the running activity as Android would. */
@RunWith(RobolectricTestRunner::class)
class IntentTest : AppTest() {
    @get:Rule(order = 0)
    val screen = LockedScreen()

    @get:Rule(order = 1)
    val factory = FreshViewModelFactory()

    private val app = ApplicationProvider.getApplicationContext<PelveLioApplication>()
    /**
     * Lazy, so the first access to viewModel or deliver opens the app within the test.
     */
    private val activity by lazy { openApp() }
    private val viewModel get() = activity.get().viewModel

    /**
     * Extras are added by type; a value that is not a String, Boolean or Int is left out with no
     * error.
     */
    private fun deliver(vararg extras: Pair<String, Any>, action: String? = null) {
        val intent = Intent(app, MainActivity::class.java).setAction(action)
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
            }
        }
        // Delivered to the existing activity rather than as a fresh launch.
        activity.newIntent(intent)
    }

    /**
     * Connected means the app reports CONNECTED and the peer's data channel is open.
     */
    private fun connectedWith(peer: TestPeer) =
        viewModel.callState.value == AppCallState.CONNECTED && peer.webRtc.isDataChannelOpen()

    @Test
    fun callIntentsStartAConferenceEndItAndJoinAgain() {
        viewModel.awaitSignedIn()
        val first = TestPeer(app).connect()
        val second = TestPeer(app).connect()
        deliver("EXTRA_CALL_NUMBER" to first.number, "EXTRA_CALL_MEDIA" to "video")
        waitFor("video call connected") { connectedWith(first) }
        // The peer got exactly one call, and it was a video call.
        assertEquals("video", first.incoming.single().second)

        deliver("EXTRA_CONF_ADD_NUMBER" to second.number)
        waitFor("participant added") { second.webRtc.isDataChannelOpen() }
        // The second peer shows as a connected conference participant.
        assertTrue(viewModel.conferenceParticipants.value.any { it.peerNumber == second.number && it.isConnected })

        deliver("EXTRA_END_CALL" to true)
        // The id of each peer's single incoming call must appear in that peer's ended list.
        waitFor("both legs ended") {
            viewModel.callState.value == AppCallState.IDLE &&
                first.incoming.single().first in first.ended && second.incoming.single().first in second.ended
        }

        deliver("EXTRA_JOIN_CALL_NUMBER" to first.number)
        waitFor("joined") { first.incoming.size == 2 && connectedWith(first) }
        // Joining without a media extra brings a second call, this time with audio.
        assertEquals("audio", first.incoming.last().second)
        // Ends the joined call so the test finishes with no call running.
        viewModel.endCall()
    }

    @Test
    fun rejectActionHangsUpACallAndDeclinesARingingOne() {
        val number = viewModel.awaitSignedIn()
        val caller = TestPeer(app).connect()
        caller.call(number, "audio")
        waitFor("ringing") { viewModel.callState.value == AppCallState.INCOMING }
        viewModel.acceptIncomingCall()
        waitFor("answered") { connectedWith(caller) }

        // Keeps the id of the answered call so it can be found among the ended calls.
        val answered = caller.accepted.single()
        deliver(action = "com.pelvelio.app.android.intercom.ACTION_REJECT_CALL")
        waitFor("hung up") { viewModel.callState.value == AppCallState.IDLE && answered in caller.ended }

        caller.call(number, "audio")
        waitFor("ringing again") { viewModel.callState.value == AppCallState.INCOMING }
        // The first element of incomingCallInfo is the ringing call's id, which the peer later
        // finds in its ended list.
        val declined = viewModel.incomingCallInfo.value!!.first
        deliver(action = "com.pelvelio.app.android.intercom.ACTION_REJECT_CALL")
        waitFor("declined") { viewModel.callState.value == AppCallState.IDLE && declined in caller.ended }
        // A declined call was never accepted, and the history records it as MISSED.
        assertFalse(declined in caller.accepted)
        assertEquals(CallType.MISSED, viewModel.callHistory.value.first().callType)
    }

    @Test
    fun messageFileAndChatIntentsSendToThePeerAndOpenTheChat() {
        viewModel.awaitSignedIn()
        val peer = TestPeer(app).connect()
        deliver("EXTRA_SEND_MESSAGE_PEER" to peer.number, "EXTRA_SEND_MESSAGE_TEXT" to "hello")
        // Checked right after deliver with no wait: the sent message is already in the list when
        // newIntent returns.
        assertTrue(viewModel.messages.value.any { it.isMine && it.peerNumber == peer.number && it.text == "hello" })
        waitFor("message reached the peer") { peer.messages.any { JSONObject(it).optString("text") == "hello" } }

        // Creates filesDir/outbox/note.txt containing the text file body.
        val file = File(app.filesDir, "outbox/note.txt").apply { parentFile!!.mkdirs(); writeText("file body") }
        deliver("EXTRA_SEND_FILE_PEER" to peer.number, "EXTRA_SEND_FILE_PATH" to file.path)
        waitFor("file reached the peer") {
            peer.messages.any { JSONObject(it).optString("type") == "file-chunk" } &&
                viewModel.messages.value.any { it.isFile && it.fileName == "note.txt" }
        }
        // The meta naming note.txt also reached the peer.
        assertTrue(peer.messages.any { JSONObject(it).optString("fileName") == "note.txt" })

        deliver("EXTRA_CHAT_PEER" to peer.number, "EXTRA_NAV_TAB" to 3)
        assertEquals(peer.number, viewModel.activeChatPeerNumber.value)
        // The requested tab index 3 is taken as given.
        assertEquals(3, viewModel.requestedTab.value)
    }

    @Test
    fun theLaunchIntentIsNotHandledAgainWhenTheActivityIsRecreated() {
        // Launches with the message extras on the intent that creates the activity.
        val launch = org.robolectric.Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java)
                .putExtra("EXTRA_SEND_MESSAGE_PEER", "401999").putExtra("EXTRA_SEND_MESSAGE_TEXT", "once")
        ).setup()
        launch.get().viewModel.awaitSignedIn()
        launch.recreate() // a rotation doesn't send it again
        // Only one copy of the message exists after recreation.
        assertEquals(1, launch.get().viewModel.messages.value.count { it.text == "once" })
    }
}
