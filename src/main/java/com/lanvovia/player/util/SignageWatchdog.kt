/*
 * Posts a Runnable on the main looper that reposts itself. Each INTERVAL_MS it checks whether this
 * process has foreground importance, and if it does not, it starts MainActivity again.
 */
package com.lanvovia.player.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.lanvovia.player.MainActivity

/** TV only: every minute, brings the player back to the front if another app covers it. */
object SignageWatchdog {
    private const val INTERVAL_MS = 60_000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops repeated start calls from stacking several parallel check loops.
     */
    private var started = false

    fun start(context: Context) {
        if (started) return
        started = true
        // Keeps the application context so that the long-lived Runnable holds no Activity.
        val app = context.applicationContext
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!AppForegroundHelper.isAppInForeground(app)) {
                    DiagnosticLog.w("watchdog", "player not in front, relaunching")
                    runCatching {
                        app.startActivity(
                            Intent(app, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        )
                    }
                }
                // Reposts after every check, including after a failed launch, so the checks keep
                // coming one minute apart.
                handler.postDelayed(this, INTERVAL_MS)
            }
        }, INTERVAL_MS)
    }
}
