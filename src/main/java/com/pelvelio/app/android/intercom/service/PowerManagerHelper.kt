/*
 * Checks and requests this app's exemption from battery optimisation, and opens a vendor
 * auto-start screen, falling back to the app's details page. Each entry point catches its own
 * failures and at most logs them. Apart from isIgnoringBatteryOptimizations, callers get no result
 * back.
 */
package com.pelvelio.app.android.intercom.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

object PowerManagerHelper {
    private const val TAG = "PowerManagerHelper"

    // Vendor screens where the user allows an app to start on its own.
    private val autoStartComponents = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    )

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // If the power service is unavailable this returns false, so callers treat that case as
        // not exempt.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * The request screen needs a package: URI for this app, which startForPackage supplies; the
     * app must also declare the matching permission for the system to show it.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) =
        startForPackage(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

    fun openOemAutoStartSettings(context: Context) {
        // Components are tried in list order, and the first one that resolves and starts ends the
        // search.
        for (component in autoStartComponents) {
            val intent = Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // resolveActivity skips vendors whose screen isn't installed. A screen that
                // resolves but refuses to start throws, is logged, and the loop moves on to the
                // next.
                if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    context.startActivity(intent)
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "Auto-start screen $component failed", e)
            }
        }
        // Reached only when no vendor screen could be started.
        startForPackage(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }

    /** Starts a system settings screen for this package; a failure is only logged. */
    private fun startForPackage(context: Context, action: String) {
        // NEW_TASK lets this start from a context that is not an activity.
        try {
            context.startActivity(
                Intent(action, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open $action", e)
        }
    }

    fun tryAospShellWhitelist(context: Context) {
        try {
            // waitFor blocks the calling thread until the command exits. Neither its exit code nor
            // its output is read, so nothing reports whether the command took effect.
            Runtime.getRuntime()
                .exec(arrayOf("dumpsys", "deviceidle", "whitelist", "+${context.packageName}"))
                .waitFor()
        } catch (e: Exception) {
            // Only works where the shell grants it; otherwise nothing to do.
        }
    }
}
