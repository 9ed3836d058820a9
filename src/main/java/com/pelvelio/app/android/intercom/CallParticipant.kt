/*
 * Holds one call participant; media type defaults to audio, and both flags default to false.
 */
package com.pelvelio.app.android.intercom

data class CallParticipant(
    val callId: String,
    val peerNumber: String,
    val displayName: String,
    val mediaType: String = "audio",
    val isLocal: Boolean = false,
    val isConnected: Boolean = false
)
