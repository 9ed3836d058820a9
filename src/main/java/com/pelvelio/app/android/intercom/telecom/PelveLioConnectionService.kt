/*
 * Builds a PelveLioConnection for each call Telecom asks this service to place or receive, taking
 * the call id and video flag from the request extras. Outgoing connections are returned dialing
 * and incoming ones ringing; failed creations are only logged.
 */
package com.pelvelio.app.android.intercom.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.util.Log

class PelveLioConnectionService : ConnectionService() {

    companion object {
        private const val TAG = "SPConnectionService"
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d(TAG, "onCreateOutgoingConnection: request=$request")
        
        val extras = request?.extras
        // A missing extras bundle or call id yields an empty call id rather than failing creation.
        val callId = extras?.getString("EXTRA_CALL_ID") ?: ""
        // The peer is the address's scheme-specific part, e.g. tel:1001 gives 1001.
        val peerNumber = request?.address?.schemeSpecificPart ?: ""
        val isVideo = extras?.getBoolean("EXTRA_IS_VIDEO", false) ?: false

        val connection = PelveLioConnection(
            context = applicationContext,
            callId = callId,
            peerNumber = peerNumber,
            isIncoming = false,
            isVideo = isVideo
        )
        // Dialing is set before returning, so Telecom receives the connection already in that
        // state.
        connection.setDialing()
        return connection
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d(TAG, "onCreateIncomingConnection: request=$request")
        
        val extras = request?.extras
        val callId = extras?.getString("EXTRA_CALL_ID") ?: ""
        // An EXTRA_PEER_NUMBER extra wins over the request address; the address is used only when
        // the extra is absent.
        val peerNumber = extras?.getString("EXTRA_PEER_NUMBER")
            ?: request?.address?.schemeSpecificPart ?: ""
        val isVideo = extras?.getBoolean("EXTRA_IS_VIDEO", false) ?: false

        val connection = PelveLioConnection(
            context = applicationContext,
            callId = callId,
            peerNumber = peerNumber,
            isIncoming = true,
            isVideo = isVideo
        )
        // In the ringing state the user's answer or reject arrives through the connection's
        // onAnswer or onReject.
        connection.setRinging()
        return connection
    }

    /**
     * No connection exists here, so nothing is done beyond logging.
     */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
        Log.w(TAG, "onCreateIncomingConnectionFailed: $request")
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request)
        Log.w(TAG, "onCreateOutgoingConnectionFailed: $request")
    }
}
