/*
 * Keeps one foreground notification in step with the app's call mode, and posts separate
 * missed-call and message notifications. Callers use the companion functions, which set the shared
 * volatile mode, number and media type and then start the service. onStartCommand builds the
 * notification from those fields, not from the start action, and promotes the service to the
 * foreground. The incoming ringtone is also held in the companion: startIncoming starts it, and
 * start, stop, silenceRingtone and onDestroy stop it. createNotificationChannels has to run before
 * anything is posted on these channels.
 */
package com.pelvelio.app.android.intercom.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelvelio.app.android.intercom.MainActivity
import com.pelvelio.app.android.intercom.R

/**
 * One foreground notification (id [FOREGROUND_ID]) that shows the current mode: standby, an
 * incoming call or an active call. The mode lives in the companion, so a repeated start (boot,
 * watchdog, screen on) re-posts whatever is current instead of replacing a call with standby.
 */
class CallForegroundService : Service() {

    /**
     * The service is only started, never bound; callers reach it through the companion's launch.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action} mode=$mode")
        // The notification comes from the companion mode, so any start re-posts the current mode,
        // including a null intent after a sticky restart; the action is only logged.
        val notification = when (mode) {
            MODE_INCOMING -> buildIncoming(this, modeNumber, modeMedia)
            MODE_CALL -> buildActive(this, modeNumber, modeMedia)
            else -> buildStandby(this)
        }
        try {
            // The phone-call type exists from API 29; older versions pass 0, and ServiceCompat
            // ignores the type below that level.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
            // The platform expects this after each startForegroundService from launch. Reusing
            // FOREGROUND_ID replaces the previous mode's notification instead of adding a second
            // one.
            ServiceCompat.startForeground(this, FOREGROUND_ID, notification, type)
        } catch (e: Exception) {
            // A refused promotion is only logged; the service keeps running unpromoted and still
            // returns START_STICKY.
            Log.e(TAG, "startForeground failed", e)
        }
        // START_STICKY asks the system to recreate the service after it is killed. If the process
        // itself was recreated, the companion fields start again at standby, so standby is what
        // gets posted.
        return START_STICKY
    }

    override fun onDestroy() {
        // The ringtone lives in the companion, not in this instance, so it has to be stopped here
        // or it would outlive the service.
        stopRingtone()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CallForegroundService"

        /**
         * Each notification below posts to one of these ids, so they must match the channels
         * created in createNotificationChannels.
         */
        private const val CHANNEL_STANDBY = "standby"
        private const val CHANNEL_INCOMING = "incoming_call"
        private const val CHANNEL_ACTIVE = "active_call"
        private const val CHANNEL_MISSED = "missed_call"
        private const val CHANNEL_MESSAGES = "messages"

        /**
         * These actions only label the start intent for logging; ACCEPT and REJECT instead mark
         * the activity intents behind the incoming notification's buttons.
         */
        private const val ACTION_STANDBY = "com.pelvelio.app.android.intercom.ACTION_STANDBY"
        private const val ACTION_INCOMING = "com.pelvelio.app.android.intercom.ACTION_INCOMING"
        private const val ACTION_CALL = "com.pelvelio.app.android.intercom.ACTION_CALL"
        private const val ACTION_ACCEPT_CALL = "com.pelvelio.app.android.intercom.ACTION_ACCEPT_CALL"
        private const val ACTION_REJECT_CALL = "com.pelvelio.app.android.intercom.ACTION_REJECT_CALL"

        /**
         * The foreground id lies outside the missed-call range (4000–36767) and the message range
         * (40000–72767), so none of these notifications replaces another.
         */
        private const val FOREGROUND_ID = 1001
        private const val MODE_STANDBY = 0
        private const val MODE_INCOMING = 1
        private const val MODE_CALL = 2

        /**
         * Intents that differ only in extras count as equal to the system, so with
         * FLAG_UPDATE_CURRENT a shared request code would overwrite one PendingIntent's extras
         * with another's; a distinct code per purpose keeps them apart.
         */
        private const val RC_OPEN = 1
        private const val RC_INCOMING = 2
        private const val RC_ACCEPT = 3
        private const val RC_REJECT = 4
        private const val RC_HANG_UP = 5

        @Volatile private var mode = MODE_STANDBY
        @Volatile private var modeNumber = ""
        @Volatile private var modeMedia = "audio"
        /**
         * At most one ringtone is referenced at a time; startRingtone stops the previous one
         * before replacing it.
         */
        @Volatile private var ringtone: Ringtone? = null

        /**
         * Creating a channel that already exists keeps its importance and sound, so calling this
         * on every start does no harm, but edits to those settings here don't reach existing
         * installs.
         */
        fun createNotificationChannels(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Low importance keeps the permanent standby notification, like the active-call one,
            // silent and out of the heads-up area.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_STANDBY, "Standby", NotificationManager.IMPORTANCE_LOW))
            // The ringtone is played by the app, so the channel itself stays silent.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
            })
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ACTIVE, "Active call", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CHANNEL_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT))
            // High importance lets message notifications appear as heads-up.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
        }

        fun startStandby(context: Context) {
            // No mode is set here, so if an incoming or active call is current the service
            // re-posts that instead of standby.
            launch(context, ACTION_STANDBY)
        }

        fun startIncoming(context: Context, callerNumber: String, mediaType: String, callId: String) {
            Log.d(TAG, "Incoming call $callId from $callerNumber ($mediaType)")
            // The fields are set before launch so that onStartCommand, which runs later, already
            // sees the incoming mode.
            mode = MODE_INCOMING
            modeNumber = callerNumber
            modeMedia = mediaType
            launch(context, ACTION_INCOMING)
            // Ringing starts even if launch could not start the service, because launch only logs
            // that failure.
            startRingtone(context)
        }

        fun silenceRingtone(context: Context) {
            // Mode stays at incoming, so the incoming notification and its buttons remain while
            // only the sound stops.
            stopRingtone()
        }

        fun start(context: Context, peerNumber: String, mediaType: String) {
            // Ringing stops first, so accepting an incoming call ends the ringtone before the
            // notification switches to the active call.
            stopRingtone()
            mode = MODE_CALL
            modeNumber = peerNumber
            modeMedia = mediaType
            launch(context, ACTION_CALL)
        }

        fun stop(context: Context) {
            stopRingtone()
            // Only mode is reset; modeNumber and modeMedia keep the last call's values, but they
            // are read only in the incoming and call modes.
            mode = MODE_STANDBY
            launch(context, ACTION_STANDBY)
        }

        fun notifyMissedCall(context: Context, number: String, name: String?, mediaType: String) {
            // Masking to 15 bits gives 0–32767, so ids fall in 4000–36767. For example, a hash
            // whose low 15 bits are 10 gives 4010. The same trimmed number always gets the same
            // id, so a repeated missed call replaces the earlier notification; two numbers whose
            // masked hashes match also share one.
            val id = (number.trim().hashCode() and 0x7FFF) + 4000
            // The per-number id doubles as the request code, so each number's PendingIntent stays
            // separate.
            val open = activityIntent(context, id, Intent(context, MainActivity::class.java).putExtra("EXTRA_NAV_TAB", 2))
            val kind = if (mediaType == "video") "video call" else "call"
            // The title is "Missed video call" or "Missed call". The text is the number alone when
            // name is null or blank, otherwise for example "Office (123)".
            val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Missed $kind")
                .setContentText(if (name.isNullOrBlank()) number else "$name ($number)")
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            notify(context, id, notification)
        }

        fun notifyMessage(context: Context, sender: String, messageText: String, isFile: Boolean) {
            // Same scheme as missed calls with an offset of 40000, giving 40000–72767 per sender.
            // A newer message from the same sender replaces the shown notification, so only the
            // latest text is visible.
            val id = (sender.trim().hashCode() and 0x7FFF) + 40000
            val open = activityIntent(context, id, Intent(context, MainActivity::class.java).putExtra("EXTRA_CHAT_PEER", sender))
            // PRIORITY_HIGH only matters on versions without channels; elsewhere the channel's
            // high importance decides.
            val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (isFile) "File from $sender" else "Message from $sender")
                .setContentText(messageText)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            notify(context, id, notification)
        }

        private fun launch(context: Context, action: String) {
            try {
                // Where the platform requires it this uses startForegroundService, which obliges
                // onStartCommand to call startForeground.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallForegroundService::class.java).setAction(action)
                )
            } catch (e: Exception) {
                // Starting a foreground service from the background may be refused.
                Log.e(TAG, "Could not start service ($action)", e)
            }
        }

        private fun notify(context: Context, id: Int, notification: Notification) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with an id already in use replaces the notification shown under that id.
            nm.notify(id, notification)
        }

        private fun activityIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
            // NEW_TASK is needed because context may be a service or application context.
            // SINGLE_TOP with CLEAR_TOP hand the intent to an existing MainActivity instead of
            // stacking a new one. The flags are added to the passed intent itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_IMMUTABLE keeps the intent fixed for whoever fires it. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing PendingIntent with the same request code and an
            // equal intent.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Ongoing, so the user cannot swipe standby away; tapping it opens MainActivity through
         * RC_OPEN.
         */
        private fun buildStandby(context: Context): Notification =
            NotificationCompat.Builder(context, CHANNEL_STANDBY)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Ready for calls and messages")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(activityIntent(context, RC_OPEN, Intent(context, MainActivity::class.java)))
                .build()

        private fun buildIncoming(context: Context, callerNumber: String, mediaType: String): Notification {
            // One PendingIntent serves as both the tap target and the full-screen intent; the true
            // flag marks it as high priority so the system may launch it directly instead of only
            // showing a heads-up.
            val fullScreen = activityIntent(
                context,
                RC_INCOMING,
                Intent(context, MainActivity::class.java).putExtra("EXTRA_INCOMING_CALL", true)
            )
            // Accept and Decline open MainActivity with their own actions and request codes; the
            // buttons appear in the order they are added, Decline first.
            val accept = activityIntent(context, RC_ACCEPT, Intent(context, MainActivity::class.java).setAction(ACTION_ACCEPT_CALL))
            val reject = activityIntent(context, RC_REJECT, Intent(context, MainActivity::class.java).setAction(ACTION_REJECT_CALL))
            return NotificationCompat.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (mediaType == "video") "Incoming video call" else "Incoming call")
                .setContentText(callerNumber)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .addAction(0, "Decline", reject)
                .addAction(0, "Accept", accept)
                .build()
        }

        private fun buildActive(context: Context, peerNumber: String, mediaType: String): Notification {
            // This intent differs from the plain open intent only by an extra, which is why it
            // needs its own request code, RC_HANG_UP.
            val hangUp = activityIntent(
                context,
                RC_HANG_UP,
                Intent(context, MainActivity::class.java).putExtra("EXTRA_END_CALL", true)
            )
            // setUsesChronometer shows time counted from the notification's timestamp, which the
            // builder sets when it is created here.
            return NotificationCompat.Builder(context, CHANNEL_ACTIVE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (mediaType == "video") "Video call" else "Call in progress")
                .setContentText(peerNumber)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setUsesChronometer(true)
                .setContentIntent(activityIntent(context, RC_OPEN, Intent(context, MainActivity::class.java)))
                .addAction(0, "Hang up", hangUp)
                .build()
        }

        private fun startRingtone(context: Context) {
            // Stopping first keeps a second incoming call from leaving an earlier ringtone playing
            // with nothing referencing it.
            stopRingtone()
            try {
                // getRingtone returns null when nothing can be loaded for this URI; ringtone then
                // stays null and nothing plays.
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                // The application context keeps the static field from holding on to a service or
                // activity.
                ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)?.apply {
                    // Looping exists from API 28; older versions play the ringtone once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not play ringtone", e)
            }
        }

        private fun stopRingtone() {
            try {
                // A failing stop is ignored so that the field below is always cleared.
                ringtone?.stop()
            } catch (e: Exception) {
            }
            ringtone = null
        }
    }
}
