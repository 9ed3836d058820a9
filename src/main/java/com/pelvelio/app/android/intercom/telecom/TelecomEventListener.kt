/*
 * Declares callbacks for Telecom call events; TelecomCallManager holds one instance in its
 * listener field.
 */
package com.pelvelio.app.android.intercom.telecom

interface TelecomEventListener {
    fun onAnswerCall(callId: String)
    fun onRejectCall(callId: String)
    fun onEndCall(callId: String?)
    fun onSilenceRinger()
    fun onAudioRouteChanged(route: Int, isMuted: Boolean)
}
