package com.lanvovia.player.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object AppForegroundHelper {
    /** True when this process is the one the user sees (foreground importance). */
    fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val me = am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() } ?: return false
        return me.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
