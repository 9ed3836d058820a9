/*
 * Keeps the signaling connection checked through a self-renewing alarm loop. Each tick restarts
 * the standby foreground service, then compares the active SIM's signaling state and last-activity
 * time against limits and forces a reconnect when either fails. The finally block re-arms the
 * alarm even if that work throws. schedule and cancel build the same PendingIntent (same
 * component, action and request code), so cancel finds whatever schedule armed, and repeated
 * schedule calls from boot and from ticks replace one pending alarm rather than stacking.
 */
package com.pelvelio.app.android.intercom.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.pelvelio.app.android.intercom.PelveLioApplication
import com.pelvelio.app.android.intercom.signaling.ConnectionState

/**
 * A periodic wake-up alarm receiver that fires every 5 minutes.
 * Verifies if the signaling WebSocket is still in AUTHENTICATED state and recently active,
 * and triggers a reconnect otherwise.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "WatchdogReceiver triggered: action=${intent?.action}")

        // Hold a partial WakeLock for up to 10 seconds to perform socket checks
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The lock may be null if the power service is missing, and the check then runs without
        // it. The timed acquire lets it lapse on its own after at most 10 seconds.
        val wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vendor:WatchdogReceiverWakeLock")
        wakeLock?.acquire(10_000L)

        // Rescheduling sits in finally so a failure in startStandby or the health check cannot
        // break the loop.
        try {
            // First, ensure Foreground Service is running
            CallForegroundService.startStandby(context)

            // Next, check signaling connection status of active SIM
            try {
                val app = PelveLioApplication.instance
                val signaling = app.signalingClient
                val activeSim = app.simManager.activeSim
                
                // With no active SIM the health check is skipped, but the next tick is still
                // scheduled.
                if (activeSim != null) {
                    val currentState = signaling.currentState
                    // For example, with the last activity 50,000 ms ago the age exceeds the 45,000
                    // ms limit, so a reconnect fires even in AUTHENTICATED state.
                    val lastActivityAge = System.currentTimeMillis() - signaling.lastActivityTimestamp
                    
                    Log.d(TAG, "Watchdog check: state=$currentState, lastActivityAgeMs=$lastActivityAge")
                    
                    if (currentState != ConnectionState.AUTHENTICATED ||
                        lastActivityAge > 45_000L) {
                        Log.w(TAG, "Signaling unhealthy or silent NAT drop detected! Triggering reconnect...")
                        signaling.triggerInstantReconnect()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in Watchdog signaling health check", e)
            }

        } finally {
            // Reschedule for the next tick
            schedule(context)
        }
    }

    companion object {
        private const val TAG = "WatchdogReceiver"
        private const val REQUEST_CODE = 9901
        const val ACTION_WATCHDOG_TICK = "com.pelvelio.app.android.intercom.ACTION_WATCHDOG_TICK"
        const val DEFAULT_INTERVAL_MS = 300_000L // 5 minutes

        /**
         * Schedule the next tick of the watchdog timer using AlarmManager.setExactAndAllowWhileIdle.
         */
        fun schedule(context: Context, delayMs: Long = DEFAULT_INTERVAL_MS) {
            // Without an AlarmManager this returns quietly, and the watchdog loop stops until
            // something calls schedule again.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, WatchdogReceiver::class.java).apply {
                action = ACTION_WATCHDOG_TICK
            }
            
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code, so setting an
            // alarm with it replaces any pending tick instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // This is elapsed time since boot, matching ELAPSED_REALTIME_WAKEUP, so wall-clock
            // changes do not shift it. For example, 1,000,000 plus the default 300,000 gives
            // 1,300,000.
            val triggerTime = SystemClock.elapsedRealtime() + delayMs
            
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and later, exact alarms need the user-granted permission, and
                    // checking first avoids a SecurityException from setExactAndAllowWhileIdle.
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                    } else {
                        // Fallback to inexact if exact alarm permission is not granted
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                }
                Log.d(TAG, "Watchdog scheduled in ${delayMs / 1000}s")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to schedule exact watchdog alarm; falling back", e)
                try {
                    // A plain set alarm is inexact and may be deferred while the device is idle,
                    // but it keeps the loop alive.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
                } catch (ex: Exception) {
                    Log.e(TAG, "Fatal error scheduling watchdog fallback", ex)
                }
            }
        }

        /**
         * Cancel any pending watchdog ticks.
         */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, WatchdogReceiver::class.java).apply {
                action = ACTION_WATCHDOG_TICK
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, making cancel a
            // no-op if nothing was scheduled.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // Cancelling the PendingIntent too invalidates it, so a later lookup with
                // FLAG_NO_CREATE returns null.
                pendingIntent.cancel()
                Log.d(TAG, "Watchdog canceled")
            }
        }
    }
}
