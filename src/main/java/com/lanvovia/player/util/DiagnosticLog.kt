/*
 * Sends each diagnostic line to Logcat and also appends it to a file in the app's files directory.
 * Until init sets the file, only Logcat receives the line.
 */
package com.lanvovia.player.util

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

/** Registro de diagnóstico: al log del sistema y a files/diagnostic.log de la app. */
object DiagnosticLog {
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "diagnostic.log")
    }

    fun i(tag: String, msg: String) = write("I", tag, msg, null).also { Log.i(tag, msg) }

    fun w(tag: String, msg: String, t: Throwable? = null) = write("W", tag, msg, t).also { Log.w(tag, msg, t) }

    fun e(tag: String, msg: String, t: Throwable? = null) = write("E", tag, msg, t).also { Log.e(tag, msg, t) }

    /**
     * Synchronized so appends from different threads run one at a time and whole lines do not
     * interleave.
     */
    @Synchronized
    private fun write(level: String, tag: String, msg: String, t: Throwable?) {
        val f = file ?: return
        // Any file error is swallowed, so logging never throws back into the caller.
        runCatching {
            f.appendText("${Instant.now()} $level/$tag: $msg${t?.let { " — $it" }.orEmpty()}\n")
        }
    }
}
