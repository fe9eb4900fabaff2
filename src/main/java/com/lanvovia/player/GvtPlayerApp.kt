/*
 * Sets up app-wide services when the process starts, choosing which to run from the fixed variant
 * flags.
 */
package com.lanvovia.player

import android.app.Application
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PlayerNotificationHelper
import com.lanvovia.player.util.SignageWatchdog

class GvtPlayerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before the start message below so that message can be logged.
        DiagnosticLog.init(this)
        DiagnosticLog.i("app", "GVT Player started (${if (AppVariant.isTouch) "Touch" else ""})")
        if (AppVariant.isTouch) {
            PlayerNotificationHelper.ensureChannel(this)
        }
        // With the current flags this branch never runs, so the watchdog never starts.
        if (AppVariant.isTv) {
            SignageWatchdog.start(this)
        }
    }
}
