package com.lanvovia.player.device

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.player.MainActivity
import com.lanvovia.player.data.SettingsStore
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

/**
 * The device's part only, not a test: Robolectric stands in for the Android host. Starts the app
 * as the manifest declares it, runs the main looper in real time and plays a script of touches
 * (see README). Run: mvn test -Dtest=DeviceLauncher -Dlaunch.script=FILE [-Dlaunch.server=URL]
 */
/**
 * The device's part only, not a test: Robolectric stands in for the Android host. Starts the app
 * as the manifest declares it, runs the main looper in real time and plays a script of touches
 * (see README). Run: mvn test -Dtest=DeviceLauncher -Dlaunch.script=FILE [-Dlaunch.server=URL]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class DeviceLauncher {
    @Test
    fun run() {
        val script = File(System.getProperty("launch.script") ?: error("-Dlaunch.script=FILE is required"))
        if (System.getProperty("launch.log") == "true") ShadowLog.stream = System.out
        val device = Device(System.getProperty("launch.server"), File(System.getProperty("launch.data", "target/device-data")))
        device.start()
        device.shot("start")
        try {
            script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val arg = line.substringAfter(' ', "")
                println("[device] > $line")
                when (line.substringBefore(' ')) {
                    "wait" -> device.pump((arg.toDouble() * 1000).toLong())
                    "tap" -> device.tap(arg)
                    "type" -> device.type(arg)
                    "shot" -> device.shot(arg)
                    "grant" -> device.grant(arg)
                    "background" -> device.background()
                    "foreground" -> device.foreground()
                    "texts" -> println("[device] " + device.texts().joinToString(" | "))
                    else -> error("unknown script line: $line")
                }
                device.pump(100)
            }
        } finally {
            device.save()
        }
    }
}
