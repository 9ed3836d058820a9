/*
 * Holds one snapshot of call statistics; rttMs is nullable while the counters default to zero, so
 * an unmeasured round-trip stays distinct from a measured zero.
 */
package com.pelvelio.app.android.intercom.webrtc

data class CallDiagnostics(
    val rttMs: Long? = null,
    val candidateType: String = "P2P Direct",
    val localAddress: String = "",
    val remoteAddress: String = "",
    val packetsLost: Long = 0,
    val jitterMs: Double = 0.0,
    val bytesReceived: Long = 0,
    val bytesSent: Long = 0,
)
