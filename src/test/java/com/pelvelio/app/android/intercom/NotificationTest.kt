/*
 * Checks each notification the app posts by running real flows: sign-in, calls and chats from a
 * TestPeer, and taps on the notifications' own pending intents. Robolectric only records service
 * starts, so runCallService replays the newest recorded start into a real CallForegroundService
 * and returns its foreground notification. Other notifications are read from the shadow
 * NotificationManager by id. The activity opens lazily on the first use of viewModel, so a test
 * that never touches it runs with the app closed. Before each test the service's static mode is
 * reset to its standby value.
 */
package com.pelvelio.app.android.intercom

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.service.CallForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The notifications (job 17), each posted by the app's own callers: standby on start, an incoming
 * call whose actions answer it, the active call whose action hangs up, a missed call under the id
 * MainViewModel cancels, a message whose tap opens the chat, and a call missed while closed (15).
 */
@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTest() {
    /**
     * The screen rule wraps the factory rule. Neither needs an activity, which opens only through
     * the lazy property below.
     */
    @get:Rule(order = 0)
    val screen = LockedScreen()

    @get:Rule(order = 1)
    val factory = FreshViewModelFactory()

    private val app = ApplicationProvider.getApplicationContext<PelveLioApplication>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Opened on first access. callMissedWhileClosedIsRecordedAndNotified never reads it, so the
     * app stays closed in that test.
     */
    private val activity by lazy { openApp() }
    private val viewModel get() = activity.get().viewModel

    /**
     * All tests run in one JVM, so without this reset the mode a previous test left in the static
     * field would carry over. Reflection reaches the private field.
     */
    @Before
    fun freshProcess() {
        // The service's mode lives in a static, as in one process; a new process starts in standby.
        CallForegroundService::class.java.getDeclaredField("mode").apply { isAccessible = true }.setInt(null, 0)
    }

    /** Runs the service with the last start the app made (Robolectric only records it). */
    private fun runCallService(): Notification {
        // Drains the queue of recorded starts. The assignment breaks out when the queue is empty,
        // leaving last on the newest start. If no start was recorded, the !! below throws.
        var last: Intent? = null
        while (true) last = shadowOf(app).nextStartedService ?: break
        // Only onCreate and a single onStartCommand run, with start id 1. The notification
        // returned is whatever the service passed to startForeground.
        val service = Robolectric.buildService(CallForegroundService::class.java, last!!).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    private fun Notification.title() = extras.getString(NotificationCompat.EXTRA_TITLE)
    private fun Notification.text() = extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
    private fun Notification.action(title: String) = actions.single { it.title == title }.actionIntent
    /**
     * The expected missed-call id is the trimmed number's hash masked to 15 bits plus 4000, so ids
     * fall in 4000..36767, below the 40000 base used for message ids.
     */
    private fun missedId(number: String) = (number.trim().hashCode() and 0x7FFF) + 4000

    @Test
    fun standbyNotificationIsPostedWhenTheAppStarts() {
        // Peeked rather than consumed, so runCallService below still finds this standby start.
        assertEquals("com.pelvelio.app.android.intercom.ACTION_STANDBY", shadowOf(app).peekNextStartedService()?.action)
        viewModel.awaitSignedIn()
        val standby = runCallService()
        assertEquals("Ready for calls and messages", standby.text())
        // FLAG_ONGOING_EVENT is set, so the standby notification cannot be swiped away.
        assertTrue(standby.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(standby, notifications.getNotification(1001))
        assertEquals(MainActivity::class.java.name, shadowOf(standby.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun incomingCallActionsAnswerAndActiveCallActionHangsUp() {
        val number = viewModel.awaitSignedIn()
        val caller = TestPeer(app).connect()
        caller.call(number, "audio")
        waitFor("ringing") { viewModel.callState.value == AppCallState.INCOMING }
        // The first element of the incoming pair is the call id, which is looked for later in the
        // caller's ended list.
        val callId = viewModel.incomingCallInfo.value!!.first

        val incoming = runCallService()
        assertEquals("Incoming call", incoming.title())
        assertEquals(caller.number, incoming.text())
        val accept = shadowOf(incoming.action("Accept")).savedIntent
        assertEquals("com.pelvelio.app.android.intercom.ACTION_ACCEPT_CALL", accept.action)
        assertEquals(
            "com.pelvelio.app.android.intercom.ACTION_REJECT_CALL",
            shadowOf(incoming.action("Decline")).savedIntent.action
        )
        // Handing the Accept intent to the running activity acts as the tap. The wait needs the
        // caller's data channel open as well as CONNECTED.
        activity.newIntent(accept)
        waitFor("answered") { viewModel.callState.value == AppCallState.CONNECTED && caller.webRtc.isDataChannelOpen() }

        val active = runCallService()
        assertEquals("Call in progress", active.title())
        activity.newIntent(shadowOf(active.action("Hang up")).savedIntent)
        // Hang-up is confirmed on both sides: the app is IDLE and the caller recorded this call as
        // ended.
        waitFor("hung up") { viewModel.callState.value == AppCallState.IDLE && callId in caller.ended }
        // Once the call is over, the service's notification returns to the standby text.
        assertEquals("Ready for calls and messages", runCallService().text())
    }

    @Test
    fun missedCallIsNotifiedUnderItsIdAndCallingBackDismissesIt() {
        val number = viewModel.awaitSignedIn()
        val caller = TestPeer(app).connect()
        caller.call(number, "video")
        waitFor("ringing") { viewModel.callState.value == AppCallState.INCOMING }
        // The caller cancels while the call is ringing, which the app records as a missed call.
        caller.signaling.endCall(null, number, "Cancelled")
        waitFor("missed") { viewModel.callState.value == AppCallState.IDLE }

        val missed = notifications.getNotification(missedId(caller.number))
        assertEquals("Missed video call", missed.title())
        assertTrue(missed.text().contains(caller.number))
        assertEquals(CallType.MISSED, viewModel.callHistory.value.first { it.peerNumber == caller.number }.callType)
        // Tapping the missed-call notification sets the requested tab to 2.
        activity.newIntent(shadowOf(missed.contentIntent).savedIntent)
        assertEquals(2, viewModel.requestedTab.value)

        // The peer will not answer the call back; only the dismissal matters, and the call is then
        // ended.
        caller.autoAccept = false
        viewModel.startCall(caller.number, "audio")
        // Starting a call to that number cancels its missed-call notification.
        assertNull(notifications.getNotification(missedId(caller.number)))
        viewModel.endCall()
    }

    @Test
    fun messageOutsideTheChatIsNotifiedAndItsTapOpensTheChat() {
        val number = viewModel.awaitSignedIn()
        val sender = TestPeer(app).connect()
        sender.call(number, "data")
        waitFor("data session open") { sender.webRtc.isDataChannelOpen() }
        sender.chat("first")
        // Message notification id: the number's hash masked to 15 bits plus 40000. Unlike
        // missedId, the number is not trimmed first.
        val id = (sender.number.hashCode() and 0x7FFF) + 40000
        waitFor("message notified") { notifications.getNotification(id) != null }
        val message = notifications.getNotification(id)
        assertEquals("Message from ${sender.number}", message.title())
        assertEquals("first", message.text())

        activity.newIntent(shadowOf(message.contentIntent).savedIntent)
        assertEquals(sender.number, viewModel.activeChatPeerNumber.value)
        // With every notification cleared, any notification found below could only come from the
        // second message.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        sender.chat("second")
        waitFor("message stored") { viewModel.messages.value.any { it.text == "second" } }
        val unread = { viewModel.chatConversations.value.single { it.peerNumber == sender.number }.unreadCount }
        waitFor("read, as its chat is open") { unread() == 0 }
        // Checked over 500 ms, because a notification posted late would slip past a single check.
        holdsFor("read and not notified", 500) { unread() == 0 && notifications.getNotification(id) == null }
    }

    @Test
    fun callMissedWhileClosedIsRecordedAndNotified() {
        val number = signInApplication(app)
        val caller = TestPeer(app).connect()
        caller.call(number, "audio")
        waitFor("incoming call shown") { shadowOf(app).nextStartedActivity?.getBooleanExtra("EXTRA_INCOMING_CALL", false) == true }
        caller.signaling.endCall(null, number, "Cancelled")

        waitFor("missed call notified") { notifications.getNotification(missedId(caller.number)) != null }
        assertEquals("Missed call", notifications.getNotification(missedId(caller.number)).title())
        val record = app.dbHelper.getAllCallRecords().single()
        assertEquals(caller.number, record.peerNumber)
        assertEquals(CallType.MISSED, record.callType)
        assertEquals("audio", record.mediaType)
    }
}
