/*
 * Checks file transfer over data sessions in two setups, which the Enclosed runner runs as
 * separate test classes: OnScreen with MainActivity and its view model, and InBackground with only
 * the Application. Tests build the wire messages themselves with meta and chunks and send them
 * through a TestPeer. They check what the peer got by rebuilding files from its message list with
 * reassemble. Outgoing files are random bytes, so a byte-for-byte match shows every chunk arrived
 * and in order. Waits are condition-based, with 20-second timeouts where whole files cross the
 * channel.
 */
package com.pelvelio.app.android.intercom

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Files over data sessions: with the app on screen, and with only the Application running. */
@RunWith(Enclosed::class)
class FileTransferTest {
    @RunWith(RobolectricTestRunner::class)
    class OnScreen : AppTest() {
        /**
         * Rule order puts fresh view models, fresh file provider roots and the locked screen in
         * place before the compose rule starts MainActivity.
         */
        @get:Rule(order = 0)
        val fresh = FreshViewModelFactory()

        @get:Rule(order = 1)
        val roots = FreshFileProviderRoots()

        @get:Rule(order = 2)
        val screen = LockedScreen()

        @get:Rule(order = 3)
        val compose = createAndroidComposeRule<MainActivity>()

        private val vm get() = compose.activity.viewModel

        /** Opens the chat with a connected peer from the Dialer and waits for the presence probe's session to end. */
        private fun chatWithPeer(): TestPeer {
            vm.awaitSignedIn()
            val peer = TestPeer(compose.activity).connect()
            compose.pasteIntoDialer(compose.activity, peer.number)
            compose.onNodeWithText("Text chat").performClick()
            // A non-empty incoming list shows the probe's call reached the peer; waiting for idle
            // afterwards keeps the probe's session apart from the test's own.
            waitFor("probe session over") { peer.incoming.isNotEmpty() && idle(peer) }
            return peer
        }

        /**
         * Idle means no call on the app's side and no open channel on the peer's.
         */
        private fun idle(peer: TestPeer) = vm.callState.value == AppCallState.IDLE && !peer.webRtc.isDataChannelOpen()

        /** The peer opens a data session to the app and sends [payloads] on it back to back. */
        private fun TestPeer.sendInSession(own: String, payloads: List<String>) {
            // A new session starts only once any earlier one is over.
            waitFor("no data session") { idle(this) }
            call(own, "data")
            waitFor("data session open") { webRtc.isDataChannelOpen() }
            // Payloads go out back to back without waiting for replies, so a file's meta and
            // chunks arrive in one burst.
            payloads.forEach { send(it) }
        }

        /**
         * Ends the last call in the peer's accepted list and closes its WebRTC side, so
         * sendInSession can open the next one.
         */
        private fun TestPeer.hangUp() {
            signaling.endCall(accepted.last())
            webRtc.closeAll()
        }

        @Test
        fun aPickedFileAndACameraPhotoReachThePeerWholeAndShowInTheChat() {
            val peer = chatWithPeer()
            // 40,000 random bytes, so a byte-for-byte match proves the whole file arrived in
            // order.
            val picked = File(compose.activity.cacheDir, "picked.bin").apply { writeBytes(Random.nextBytes(40_000)) }
            compose.onNodeWithContentDescription("Attach file").performClick()
            // Answers the document picker with this file.
            compose.activity.deliverDocument(picked)
            // The peer has the file only once reassemble finds its meta and every chunk.
            waitFor("picked file received by the peer", 20_000) { reassemble(peer.messages, "picked.bin")?.contentEquals(picked.readBytes()) == true }
            waitFor("picked file shown in the chat") { compose.showing("picked.bin") }

            // The photo needs a session of its own, so the file's session must end first.
            waitFor("session over") { idle(peer) }
            compose.onNodeWithContentDescription("Take photo").performClick()
            // Taking a photo starts a camera activity for result, and its EXTRA_OUTPUT URI is
            // where the picture is to be written.
            val camera = shadowOf(compose.activity).nextStartedActivityForResult.intent
            val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            val photo = Random.nextBytes(20_000)
            // Writes the photo bytes to that URI as a camera would, then reports RESULT_OK with no
            // data intent.
            compose.activity.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
            shadowOf(compose.activity).receiveResult(camera, Activity.RESULT_OK, null)
            // The file name the peer sees is the last path segment of the output URI.
            val name = output.lastPathSegment!!
            waitFor("photo received by the peer", 20_000) { reassemble(peer.messages, name)?.contentEquals(photo) == true }
            waitFor("photo shown in the chat") { compose.showing(name) }
        }

        @Test
        fun receivedFilesShowProgressStopOnEitherSidesCancelAndOpenAndShare() {
            val peer = chatWithPeer()
            // The app's own number, which the peer calls.
            val own = vm.simProfile.value!!.identity.fullNumber
            val received = vm.fileTransferManager.getReceivedFilesDir()
            val first = Random.nextBytes(3000)
            // Only the meta and the first of three 1000-byte chunks are sent, so the transfer
            // stays at one chunk out of three.
            peer.sendInSession(own, listOf(meta("f1", "first.bin", first, 3, peer.number), chunks("f1", first, 3)[0]))
            waitFor("progress shown") { vm.activeFileTransfer.value?.transferredChunks == 1 && compose.showing("Receiving") }
            compose.onNodeWithText("Cancel").performClick()
            // The app tells the peer with a file-cancel message that carries f1.
            waitFor("peer told") { peer.messages.any { JSONObject(it).optString("type") == "file-cancel" && "f1" in it } }
            peer.hangUp()

            // The rest of the cancelled file are chunks of an unknown transfer; then the peer cancels its own.
            val second = Random.nextBytes(3000)
            // Chunks 1 and 2 of f1 arrive after its cancel, followed by f2's meta and only the
            // first of its two chunks.
            peer.sendInSession(own, chunks("f1", first, 3).drop(1) + meta("f2", "second.bin", second, 2, peer.number) + chunks("f2", second, 2)[0])
            waitFor("second transfer running") { vm.activeFileTransfer.value?.fileId == "f2" }
            // Sent on the session that is still open, this is the peer cancelling its own
            // transfer.
            peer.send(JSONObject().put("type", "file-cancel").put("fileId", "f2").toString())
            waitFor("second transfer stopped") { vm.activeFileTransfer.value == null && !compose.showing("Receiving") }
            // Neither cancelled file leaves anything in the received directory or in the message
            // list.
            assertEquals(emptyList<String>(), received.list()!!.toList())
            assertFalse(vm.messages.value.any { it.isFile })
            peer.hangUp()

            // 16 bytes repeated 200 times gives 3200 bytes, which chunks splits into 1067, 1067
            // and 1066.
            val notes = "meeting at noon\n".repeat(200).toByteArray()
            peer.sendInSession(own, listOf(meta("f3", "notes.txt", notes, 3, peer.number)) + chunks("f3", notes, 3))
            waitFor("file shown in the chat") { compose.showing("notes.txt") }
            // The chat is open, so the file message is read as it arrives; holdsFor then checks
            // that it stays read for 500 ms.
            waitFor("read, as its chat is open") { vm.unreadCount.value == 0 }
            holdsFor("still read", 500) { vm.unreadCount.value == 0 }
            assertArrayEquals(notes, File(received, "notes.txt").readBytes())

            val started = shadowOf(compose.activity.application)
            // Drains activities started earlier, so the next one read is the one Open starts.
            while (started.nextStartedActivity != null) Unit
            compose.onNodeWithText("Open").performClick()
            val view = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // Open hands over a content URI rather than a file path.
            assertEquals("content", view.data!!.scheme)
            compose.onNodeWithText("Share").performClick()
            val chooser = started.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // Share wraps an ACTION_SEND intent in a chooser.
            assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

            File(received, "notes.txt").delete()
            // Open on a file that has been deleted ends in the Cannot open file toast.
            compose.onNodeWithText("Open").performClick()
            assertEquals("Cannot open file", ShadowToast.getTextOfLatestToast())
        }

        @Test
        fun filesPickedWhileThePeerIsOfflineGoOneAfterTheOtherInTheSessionItOpensWhenBack() {
            val own = vm.awaitSignedIn()
            // The peer is not connected, so the probe finds it offline.
            val peer = TestPeer(compose.activity)
            compose.pasteIntoDialer(compose.activity, peer.number)
            compose.onNodeWithText("Text chat").performClick()
            // Comparing with false rather than negating means an unknown (null) state does not
            // pass.
            waitFor("probe found the peer offline") { vm.callState.value == AppCallState.IDLE && vm.isPeerOnline(peer.number) == false }
            // Two 30,000-byte random files.
            val files = (1..2).map { File(compose.activity.cacheDir, "queued$it.bin").apply { writeBytes(Random.nextBytes(30_000)) } }
            for (file in files) {
                compose.onNodeWithContentDescription("Attach file").performClick()
                compose.activity.deliverDocument(file)
                // Each attach tries a session, which fails while the peer is offline.
                waitFor("session attempt failed") { vm.callState.value == AppCallState.IDLE }
            }

            // Once connected, the peer opens a data session, and the test expects that session to
            // carry both queued files.
            peer.connect().call(own, "data")
            waitFor("both files received", 20_000) {
                // Both files must arrive whole; reassemble finds each one by its own file name.
                files.all { reassemble(peer.messages, it.name)?.contentEquals(it.readBytes()) == true }
            }
        }
    }

    /** No activity and so no MainViewModel: the Application takes the data session itself. */
    @RunWith(RobolectricTestRunner::class)
    class InBackground : AppTest() {

        @Test
        fun theApplicationStoresAndNotifiesMessagesAndFilesFromADataSession() {
            // No activity is launched; the test works with the Application directly.
            val app = ApplicationProvider.getApplicationContext<PelveLioApplication>()
            // Signs the Application in and gets back its own number for the peer to call.
            val own = signInApplication(app)
            val peer = TestPeer(app).connect()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Uses the same id formula as ChatTest, so the id falls between 40000 and 72767.
            val notificationId = (peer.number.hashCode() and 0x7FFF) + 40000

            peer.call(own, "data")
            waitFor("data session open") { peer.webRtc.isDataChannelOpen() }
            peer.chat("sent while closed")
            waitFor("message stored and notified") {
                app.chatManager.messages.value.any { it.text == "sent while closed" && it.senderNumber == peer.number } &&
                    notifications.getNotification(notificationId) != null
            }

            // 5000 bytes in two 2500-byte chunks, sent right after the meta.
            val bytes = Random.nextBytes(5000)
            (listOf(meta("bg", "report.pdf", bytes, 2, peer.number)) + chunks("bg", bytes, 2)).forEach { peer.send(it) }
            waitFor("file stored and notified") {
                app.chatManager.messages.value.any { it.isFile && it.fileName == "report.pdf" } &&
                    notifications.getNotification(notificationId)?.extras?.getString("android.title") == "File from ${peer.number}"
            }
            // The stored file keeps the name given in the meta.
            assertArrayEquals(bytes, File(app.fileTransferManager.getReceivedFilesDir(), "report.pdf").readBytes())
        }
    }
}

/** A file-meta message as FileTransferManager sends it. */
private fun meta(id: String, name: String, bytes: ByteArray, chunkCount: Int, sender: String) = JSONObject()
    .put("type", "file-meta").put("fileId", id).put("fileName", name).put("fileSize", bytes.size)
    .put("totalChunks", chunkCount).put("sender", sender).toString()

/** [bytes] as [count] file-chunk messages of (nearly) equal size. */
private fun chunks(id: String, bytes: ByteArray, count: Int): List<String> {
    // Rounds up so that count chunks cover every byte: 3000 bytes in 3 gives 1000 each, and 3200
    // in 3 gives 1067, 1067 and 1066.
    val size = (bytes.size + count - 1) / count
    return (0 until count).map { i ->
        val part = bytes.copyOfRange(i * size, minOf(bytes.size, (i + 1) * size))
        JSONObject().put("type", "file-chunk").put("fileId", id).put("index", i)
            .put("data", Base64.getEncoder().encodeToString(part)).toString()
    }
}

/** The bytes of the file named [name] in [messages], once all its chunks are there. */
private fun reassemble(messages: List<String>, name: String): ByteArray? {
    val json = messages.map { JSONObject(it) }
    // Uses the first meta with that name and returns null until one has arrived.
    val meta = json.firstOrNull { it.optString("type") == "file-meta" && it.optString("fileName") == name } ?: return null
    // Chunks are matched by the meta's fileId and put in index order, so arrival order does not
    // matter.
    val parts = json.filter { it.optString("type") == "file-chunk" && it.optString("fileId") == meta.getString("fileId") }
        .sortedBy { it.getInt("index") }
    // Returns null while fewer chunks than totalChunks have arrived.
    if (parts.size < meta.getInt("totalChunks")) return null
    // Decodes each chunk from Base64 and joins them in index order.
    return parts.map { Base64.getDecoder().decode(it.getString("data")) }.reduce(ByteArray::plus)
}
