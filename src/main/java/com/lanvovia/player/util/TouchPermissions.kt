/*
 * Reports whether notifications, overlay drawing and the battery-optimization exemption are
 * available, and opens the matching system Settings screens. Each opener goes through open, which
 * returns false and logs a warning instead of throwing when the activity cannot be started, so
 * callers can fall back to another screen.
 */
package com.lanvovia.player.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Estado de los permisos del onboarding táctil y accesos a sus pantallas de Ajustes. */
object TouchPermissions {
    /**
     * On Android 13 and later the POST_NOTIFICATIONS runtime permission decides. Older versions
     * have no such permission, so the app-level notification toggle is checked instead.
     */
    fun canPostNotifications(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    fun openOverlaySettings(context: Context) =
        open(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context))

    fun openBatterySettings(context: Context) {
        // Tries the direct exemption request for this package first. If that screen cannot be
        // opened, it falls back to the general battery optimization list, which takes no package
        // data.
        if (!open(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))) {
            open(context, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null)
        }
    }

    fun openAppDetails(context: Context) =
        open(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))

    private fun packageUri(context: Context) = Uri.parse("package:${context.packageName}")

    private fun open(context: Context, action: String, data: Uri?): Boolean {
        val intent = Intent(action).apply {
            if (data != null) setData(data)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching { context.startActivity(intent) }
            .onFailure { DiagnosticLog.w("permissions", "cannot open $action", it) }
            .isSuccess
    }
}
