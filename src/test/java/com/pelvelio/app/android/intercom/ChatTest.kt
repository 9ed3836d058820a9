/*
 * Drives the chat feature end to end under Robolectric: a TestPeer signs in on its own, opens or
 * accepts data sessions with the app, and the tests act through the Compose UI while reading the
 * view model, the notification shadow and the database. The rules apply fresh view models first,
 * then the locked screen, and the compose rule innermost, so MainActivity starts after both are in
 * place. Tests wait on conditions with waitFor, except where a fixed runFor gives the app time
 * before checking that nothing more happened.
 */
package com.pelvelio.app.android.intercom

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat through the chat screen and the Chats tab, with a TestPeer on the other end of the data sessions. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val screen = LockedScreen()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored values, so each use reads from the activity the compose rule
     * currently holds.
     */
    private val vm get() = compose.activity.viewModel
    private val notifications get() = compose.activity.getSystemService(NotificationManager::class.java)!!
    private val db get() = (compose.activity.application as PelveLioApplication).dbHelper

    /**
     * Looks up the notification posted under the id (hashCode and 0x7FFF) + 40000, which falls
     * between 40000 and 72767; returns null when there is none.
     */
    private fun messageNotification(peer: TestPeer) =
        shadowOf(notifications).getNotification((peer.number.hashCode() and 0x7FFF) + 40000)

    /**
     * True when at least one node with that content description is in the semantics tree; unlike
     * an assertion it never throws, so it fits inside waitFor.
     */
    private fun showingDescription(description: String) =
        compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each entry of messages is parsed as JSON; an entry without a text field gives an empty
     * string and so never matches a non-empty text.
     */
    private fun TestPeer.received(text: String) = messages.any { JSONObject(it).optString("text") == text }

    /** The peer hangs up any data session it has with the app; then both sides are idle. */
    private fun TestPeer.leave(own: String) {
        // The peer only hangs up when a channel is open, so calling leave with no session just
        // waits for idle.
        if (webRtc.isDataChannelOpen()) {
            signaling.endCall(null, own, "Ended")
            webRtc.closeAll()
        }
        // Both sides must be idle so the next step starts with no session on either side.
        waitFor("data session closed") { vm.callState.value == AppCallState.IDLE && !webRtc.isDataChannelOpen() }
    }

    /** The peer opens a data session of its own to the app and says [text] on it. */
    private fun TestPeer.says(own: String, text: String) {
        // Closing any earlier session first makes the text travel on a session the peer opened,
        // not one the app opened.
        leave(own)
        call(own, "data")
        waitFor("peer's data session open") { webRtc.isDataChannelOpen() }
        chat(text)
    }

    @Test
    fun messagesGoBothWaysAndCountAsUnreadWhileTheChatIsClosed() {
        // awaitSignedIn returns the app's own number, which the peer needs in order to call it.
        val own = vm.awaitSignedIn()
        val peer = TestPeer(compose.activity).connect()
        peer.says(own, "hello from the peer")
        // The chat is not open yet, so the message counts as unread and raises a notification.
        waitFor("stored as unread and notified") { vm.unreadCount.value == 1 && messageNotification(peer) != null }
        // Clearing notifications here lets the later assertNull see only what arrives while the
        // chat is open.
        notifications.cancelAll()

        peer.leave(own)
        compose.onNodeWithText("Chats").performClick()
        compose.onNodeWithText(peer.number).performClick()
        // Opening the chat sends a presence probe that shows up in the peer's incoming list, and
        // the Online marker confirms the answer.
        waitFor("presence probe reached the peer") { peer.incoming.isNotEmpty() && showingDescription("Online") }
        compose.onNodeWithText("hello from the peer").assertExists()
        // Opening the chat has marked its one message read.
        assertEquals(0, vm.unreadCount.value)

        // Ends the probe's session, so sending has to open a new one.
        peer.leave(own)
        compose.onNodeWithText("Message").performTextInput("hi back")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("message sent over a session the app opened") { peer.received("hi back") }
        // The peer has had two data sessions from the app: the presence probe and the one opened
        // to send.
        assertEquals(2, peer.incoming.count { it.second == "data" })

        peer.says(own, "seen at once")
        waitFor("shown in the open chat") { compose.showing("seen at once") }
        // Gives the app half a second to count the message or notify before checking that it did
        // neither.
        runFor(500)
        assertEquals(0, vm.unreadCount.value)
        assertNull(messageNotification(peer))

        compose.onNodeWithContentDescription("Back").performClick()
        // With the chat closed again, a new message counts as unread once more.
        peer.says(own, "while away")
        waitFor("unread again and notified") { vm.unreadCount.value == 1 && messageNotification(peer) != null }
    }

    @Test
    fun aMessageToAnOfflinePeerWaitsForTheNextSignIn() {
        vm.awaitSignedIn()
        val peer = TestPeer(compose.activity)
        // The peer exists but is not connected, so the presence probe finds it offline.
        compose.pasteIntoDialer(compose.activity, peer.number)
        compose.onNodeWithText("Text chat").performClick()
        waitFor("probe found the peer offline") { showingDescription("Offline") }

        compose.onNodeWithText("Message").performTextInput("while you were away")
        compose.onNodeWithContentDescription("Send").performClick()
        // Sending tries to open a session and fails, yet the message stays in the chat.
        waitFor("session attempt failed") { vm.callState.value == AppCallState.IDLE }
        compose.onNodeWithText("while you were away").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        peer.connect()
        // The test drops the app's signaling and sends a screen-on broadcast, then expects the
        // queued message to reach the now connected peer after the app signs in again.
        vm.signalingClient.disconnect()
        compose.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor("queued message delivered after the sign-in") { peer.received("while you were away") }
    }

    @Test
    fun chatsTabOpensMarksReadDeletesAndClearsConversations() {
        vm.awaitSignedIn()
        // Two messages from 40771 and one from 40772 go straight into the chat manager; the wait
        // below expects them all to start unread.
        listOf("40771", "40771", "40772").forEach { vm.chatManager.addMessage(it, it, "from $it", false) }
        compose.onNodeWithText("Chats").performClick()

        compose.onNodeWithText("40772").performClick()
        // Opening 40772 reads its one message and leaves the two from 40771 unread.
        waitFor("chat open and read") { vm.activeChatPeerNumber.value == "40772" && vm.unreadCount.value == 2 }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Mark all read").performClick()
        // Checks the database as well as the in-memory count.
        waitFor("all read, in the database too") { vm.unreadCount.value == 0 && db.getAllChatMessages().all { it.isRead } }

        // Matches only the delete button in the row whose parent carries the text 40771.
        compose.onNode(hasContentDescription("Delete chat") and hasParent(hasText("40771"))).performClick()
        waitFor("deleted from the list and the database") {
            // After the delete, only the single message from 40772 remains in the database.
            vm.chatConversations.value.map { it.peerNumber } == listOf("40772") && db.getAllChatMessages().size == 1
        }
        compose.onNodeWithContentDescription("Clear all chats").performClick()
        waitFor("nothing left") { compose.showing("No conversations yet") && db.getAllChatMessages().isEmpty() }
    }
}
