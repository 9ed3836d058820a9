package com.pelvelio.app.android.intercom.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // Start the standby foreground service
                CallForegroundService.startStandby(context)

                // Start the watchdog alarm loop to confirm background health
                WatchdogReceiver.schedule(context)

                // Attempt the shell-based power whitelist off the main thread
                Thread {
                    try {
                        PowerManagerHelper.tryAospShellWhitelist(context)
                    } catch (ignored: Exception) {}
                }.start()
            }
        }
    }
}
