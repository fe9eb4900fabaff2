/*
 * Plays a script of device commands as a single JUnit test. run reads the file named by
 * launch.script, starts a Device with the server from launch.server and preferences kept under
 * launch.data, shoots "start", then runs each non-empty line not starting with # as a command word
 * plus the rest of the line as its argument, pumping 100 ms after each. The finally block saves
 * preferences even when a step fails. The annotations give a 1280×800 dp landscape screen, native
 * graphics so shots hold real pixels, and a paused looper so Device.pump alone advances time.
 */
package com.lanvovia.player.device

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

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
        // With launch.log=true the app's Log output goes to standard output.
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
                    "until" -> {
                        val t0 = System.nanoTime()
                        // Waits up to 180 s, then prints the wall-clock time the text appeared and
                        // how long the step took.
                        device.waitForText(arg, seconds = 180)
                        println("[device] \"$arg\" on screen at ${java.time.LocalTime.now()}, ${(System.nanoTime() - t0) / 1_000_000} ms after this step began")
                    }
                    "tap" -> device.tap(arg)
                    "type" -> device.type(arg)
                    "shot" -> device.shot(arg)
                    "grant" -> device.grant(arg)
                    "background" -> device.background()
                    "foreground" -> device.foreground()
                    "state" -> device.controller.get().vm.let { vm ->
                        val p = vm.playbackState.value
                        println("[device] phase=${vm.phase.value} active=${vm.syncState.value.activePlaylistIds} " +
                            "item=${p.prepared?.item?.row?.id} mode=${p.prepared?.mode} cycle=${p.cycleNumber}")
                    }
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
