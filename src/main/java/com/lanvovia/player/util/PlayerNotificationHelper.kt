/*
 * Posts a high-priority notification that reopens MainActivity when tapped, moving an existing
 * instance to the front instead of stacking a new one. ensureChannel has to run before
 * notifyBringToFront, because the builder posts to CHANNEL_ID and on Android 8 and later a
 * notification on a channel that does not exist is not shown.
 */
package com.lanvovia.player.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lanvovia.player.MainActivity

/** Notificaciones que traen el player al frente cuando la app está en segundo plano. */
object PlayerNotificationHelper {
    /**
     * The same id links ensureChannel to the builder, and the tests look the channel up by this
     * value.
     */
    const val CHANNEL_ID = "player_bring_to_front"
    /**
     * A fixed id makes each new notification replace the previous one rather than pile up.
     */
    const val NOTIFICATION_ID = 1001

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Avisos del player", NotificationManager.IMPORTANCE_HIGH)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    fun notifyBringToFront(context: Context, title: String, body: String) {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras. A mutability flag such as FLAG_IMMUTABLE is mandatory on Android 12 and later.
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Any failure while posting is logged as a warning and not propagated.
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
        }.onFailure { DiagnosticLog.w("notify", "notification failed", it) }
    }
}
