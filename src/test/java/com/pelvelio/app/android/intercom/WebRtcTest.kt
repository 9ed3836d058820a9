package com.pelvelio.app.android.intercom

import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics
import com.pelvelio.app.android.intercom.webrtc.WebRtcEvents
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Two of the app's WebRtcManagers on one JVM, wired the way SignalingClient relays offer, answer
 * and ICE candidates: the data channel carries text and binary both ways, per call, the
 * diagnostics count what was carried, and closing one side closes the other.
 */
@RunWith(RobolectricTestRunner::class)
class WebRtcTest : AppTest() {
    private class Side : WebRtcEvents {
        val manager = WebRtcManager(ApplicationProvider.getApplicationContext(), this)
        lateinit var other: Side
        val texts = CopyOnWriteArrayList<Pair<String, String>>()
        val binaries = CopyOnWriteArrayList<Pair<String, ByteArray>>()
        val closedChannels = CopyOnWriteArrayList<String>()
        val closedIce = CopyOnWriteArrayList<String>()

        override fun onLocalIceCandidate(callId: String, candidate: IceCandidate) =
            other.manager.addRemoteIceCandidate(callId, candidate)
        override fun onIceConnectionChange(callId: String, state: PeerConnection.IceConnectionState) {
            if (state == PeerConnection.IceConnectionState.CLOSED) closedIce += callId
        }
        override fun onRemoteVideoTrackAdded(callId: String, track: VideoTrack) {}
        override fun onRemoteVideoTrackRemoved(callId: String) {}
        override fun onDataChannelMessage(callId: String, text: String) { texts += callId to text }
        override fun onDataChannelBinary(callId: String, bytes: ByteArray) { binaries += callId to bytes }
        override fun onDataChannelStateChange(callId: String, isOpen: Boolean) {
            if (!isOpen) closedChannels += callId
        }
    }

    private val a = Side()
    private val b = Side().also { it.other = a; a.other = it }

    /** a offers, b answers when the offer reaches it, as MainViewModel does for a data session. */
    private fun open(callId: String) {
        a.manager.createPeerConnection(callId, "b", emptyList(), true, false, true)
        a.manager.createOffer(callId) { offer ->
            b.manager.createPeerConnection(callId, "a", emptyList(), false, false, true)
            b.manager.handleRemoteOffer(callId, offer.description) { answer ->
                a.manager.handleRemoteAnswer(callId, answer.description)
            }
        }
        waitFor("data channel $callId open on both sides") {
            a.manager.isDataChannelOpen(callId) && b.manager.isDataChannelOpen(callId)
        }
    }

    private fun sendBinary(side: Side, callId: String, bytes: ByteArray) =
        side.manager.getConnection(callId)!!.dataChannel!!.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))

    private fun diagnostics(side: Side, callId: String): CallDiagnostics {
        val result = LinkedBlockingQueue<CallDiagnostics>()
        side.manager.getDiagnosticsSummary(callId) { result.put(it) }
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun dataChannelCarriesTextAndBinaryBothWaysCountsBytesAndClosesThePeer() {
        open("call-1")
        open("call-2")

        assertTrue(a.manager.sendTextMessage("call-1", "hello b"))
        assertTrue(sendBinary(b, "call-2", byteArrayOf(1, 2, 3)))
        waitFor("text at b and binary at a") { b.texts.isNotEmpty() && a.binaries.isNotEmpty() }
        assertEquals("call-1" to "hello b", b.texts.single())
        assertEquals("call-2", a.binaries.single().first)
        assertArrayEquals(byteArrayOf(1, 2, 3), a.binaries.single().second)

        val before = diagnostics(a, "call-1")
        val peerBefore = diagnostics(b, "call-1")
        assertTrue(before.bytesSent > 0 && before.bytesReceived > 0)
        val big = ByteArray(10_000) { it.toByte() }
        assertTrue(sendBinary(a, "call-1", big))
        assertTrue(b.manager.sendTextMessage("x".repeat(5_000))) // to every open call
        waitFor("big messages delivered") { b.binaries.isNotEmpty() && a.texts.size == 2 }
        assertArrayEquals(big, b.binaries.single().second)
        assertEquals(setOf("call-1", "call-2"), a.texts.map { it.first }.toSet())
        assertEquals(5_000, a.texts[0].second.length)
        val after = diagnostics(a, "call-1")
        val peerAfter = diagnostics(b, "call-1")
        assertTrue(after.bytesSent >= before.bytesSent + 10_000 && peerAfter.bytesReceived >= peerBefore.bytesReceived + 10_000)
        assertTrue(peerAfter.bytesSent >= peerBefore.bytesSent + 5_000 && after.bytesReceived >= before.bytesReceived + 5_000)

        a.manager.closeParticipant("call-1")
        waitFor("b sees call-1 closed") { "call-1" in b.closedChannels && "call-1" in b.closedIce }
        assertTrue(b.manager.isDataChannelOpen("call-2"))

        b.manager.closeAll()
        waitFor("a sees call-2 closed") { "call-2" in a.closedChannels && "call-2" in a.closedIce }
        assertTrue(b.manager.getActiveCallIds().isEmpty())
    }
}
