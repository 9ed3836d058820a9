package com.pelvelio.app.android.intercom.telecom

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.pelvelio.app.android.intercom.R
import java.util.Collections

/**
 * Single process-wide instance, so the dedupe set and listener are shared by every caller.
 */
object TelecomCallManager {
    private const val TAG = "TelecomCallMgr"
    private const val ACCOUNT_ID = "PelveLio_Calling_Account"

    /**
     * Holds at most one listener; assigning a new one replaces the previous.
     */
    var listener: TelecomEventListener? = null

    /**
     * Set of callIds that we have already reported to TelecomManager, so the
     * same incoming call is not passed to `addNewIncomingCall` twice.
     *
     * Entries expire automatically after 60 seconds, preventing unbounded
     * growth across a long-running session.
     */
    private val recentlyReportedIncomingCalls =
        Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Returns the unique PhoneAccountHandle for this PelveLio interface
     */
    fun getPhoneAccountHandle(context: Context): PhoneAccountHandle {
        val componentName = ComponentName(context, PelveLioConnectionService::class.java)
        return PhoneAccountHandle(componentName, ACCOUNT_ID)
    }

    /**
     * Registers the PelveLio self-managed phone account
     */
    fun registerAccount(context: Context, userNumber: String = "") {
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val handle = getPhoneAccountHandle(context)
            // Strip a leading "Station" prefix (any case, followed by dashes or spaces)
            // so it does not appear in the account label.
            val cleanNumber = userNumber.replace(Regex("^(?i)station[- ]*"), "")
            // Example: "Station-1234" and "STATION 1234" both give "PelveLio (1234)"; a blank
            // result gives "PelveLio".
            val label = if (cleanNumber.isNotBlank()) "PelveLio ($cleanNumber)" else "PelveLio"
            val accountBuilder = PhoneAccount.builder(handle, label)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setHighlightColor(0xFF00E5FF.toInt())
                .setShortDescription("PelveLio Intercom Calling")

            // The handle is fixed, so registering again updates the same account.
            telecomManager.registerPhoneAccount(accountBuilder.build())
            Log.d(TAG, "Registered Telecom self-managed PhoneAccount for $cleanNumber")
        } catch (e: Exception) {
            Log.w(TAG, "Error registering Telecom PhoneAccount: ${e.message}")
        }
    }

    /**
     * Reports an incoming call to TelecomManager to ring and show native UI
     */
    fun reportIncomingCall(context: Context, callId: String, callerNumber: String, isVideo: Boolean) {
        // Guard: skip if we already reported this exact callId to TelecomManager.
        if (callId.isNotBlank() && recentlyReportedIncomingCalls.contains(callId)) {
            Log.d(TAG, "Incoming call $callId already reported to TelecomManager, skipping duplicate")
            return
        }
        // A blank callId is never recorded, so it is reported every time.
        if (callId.isNotBlank()) {
            recentlyReportedIncomingCalls.add(callId)
            // Evict after 60 s so memory doesn't grow indefinitely.
            Handler(Looper.getMainLooper()).postDelayed({
                recentlyReportedIncomingCalls.remove(callId)
            }, 60_000L)
        }

        // The callId is recorded before this try, so if reporting fails the same callId is still
        // skipped for 60 s.
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val handle = getPhoneAccountHandle(context)
            val extras = Bundle()
            extras.putString("EXTRA_CALL_ID", callId)
            extras.putString("EXTRA_PEER_NUMBER", callerNumber)
            extras.putBoolean("EXTRA_IS_VIDEO", isVideo)
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("tel", callerNumber, null))

            // Ensure registered before reporting
            registerAccount(context)

            // The registerAccount call above passes no number, so the account label becomes plain
            // "PelveLio".
            telecomManager.addNewIncomingCall(handle, extras)
            Log.d(TAG, "Reported incoming call to TelecomManager (callId: $callId, caller: $callerNumber)")
        } catch (e: Exception) {
            Log.w(TAG, "Error reporting incoming call to Telecom: ${e.message}")
        }
    }

    /**
     * Places an outgoing call using TelecomManager
     */
    fun reportOutgoingCall(context: Context, callId: String, targetNumber: String, isVideo: Boolean) {
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val handle = getPhoneAccountHandle(context)

            val extras = Bundle()
            extras.putString("EXTRA_CALL_ID", callId)
            extras.putBoolean("EXTRA_IS_VIDEO", isVideo)
            // Without the handle in the extras, Telecom would not send the call to this
            // self-managed account.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
            // Telecom passes only this nested bundle on to the ConnectionService's request.
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle(extras))

            val uri = Uri.fromParts("tel", targetNumber, null)
            // Any exception here, such as a missing permission, is only logged.
            telecomManager.placeCall(uri, extras)
            Log.d(TAG, "Placed outgoing call via TelecomManager (callId: $callId, target: $targetNumber)")
        } catch (e: Exception) {
            Log.w(TAG, "Error placing outgoing call via Telecom: ${e.message}")
        }
    }

    /**
     * Marks the active Telecom connection as active
     */
    fun setCallActive(isVideo: Boolean) {
        try {
            // With no active connection this does nothing.
            PelveLioConnection.activeConnection?.let { conn ->
                conn.setActive()

                // Video calls start on the speaker
                if (isVideo) {
                    // Audio calls keep whatever route is already in effect.
                    conn.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                }
                Log.d(TAG, "Telecom connection set to ACTIVE (isVideo=$isVideo)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error setting Telecom connection active: ${e.message}")
        }
    }

    /**
     * Route system audio towards Speaker or Earpiece
     */
    fun setAudioRoute(speaker: Boolean) {
        try {
            PelveLioConnection.activeConnection?.let { conn ->
                val route = if (speaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
                conn.setAudioRoute(route)
                Log.d(TAG, "Telecom setAudioRoute(speaker=$speaker) -> route=$route")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error setting Telecom audio route: ${e.message}")
        }
    }

    /**
     * Ends the active Telecom connection
     */
    fun endCall() {
        try {
            PelveLioConnection.activeConnection?.let { conn ->
                // Clean up tracking so the next call can be reported normally
                recentlyReportedIncomingCalls.remove(conn.callId)
                // The disconnect cause is set before destroy() so Telecom sees a locally ended
                // call.
                conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                conn.destroy()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error ending Telecom connection: ${e.message}")
        }
    }
}
