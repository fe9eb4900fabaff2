/*
 * Checks sync, caching, scheduling and manual playback by reading the view model's playbackState
 * and syncState while the device runs against the stub. The first test shortens the welcome
 * playlist to one-second items, adds a fourth item and follows rotation into a second cycle before
 * inserting schedules. The second test plays a library playlist by tap and then checks that failed
 * syncs after the stub stops raise no uncaught exception.
 */
package com.lanvovia.player

import android.webkit.WebView
import androidx.core.view.allViews
import backendstub.Filter
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J5 sync, schedules and cache, J6 playback, J7 manual playlist. */
class PlaybackTest : AppTest() {
    @Test
    fun defaultPlaylistDownloadsRotatesInOrderAndAScheduleTakesOver() {
        val (device, id) = pairedDashboard()
        val welcome = listOf(Filter.parse("playlist_id=eq.playlist-bienvenida"))
        // With every welcome item lasting one second, the 40-second wait covers a whole cycle.
        stub.store.update("playlist_items", welcome, buildJsonObject { put("duration_seconds", 1) })
        // A fourth item at position 3 reuses asset-logo and has a null creation.
        stub.store.insert("playlist_items", listOf(buildJsonObject {
            put("id", "item-b4"); put("playlist_id", "playlist-bienvenida"); put("position", 3)
            put("duration_seconds", 1); put("asset_id", "asset-logo"); put("creation_id", JsonNull); put("muted", false)
        }))
        stub.store.insert("screen_playlists", listOf(buildJsonObject {
            put("screen_id", id); put("playlist_id", "playlist-bienvenida"); put("position", 0)
        }))
        val vm = device.controller.get().vm
        val seen = mutableListOf<String>()
        val webViews = mutableSetOf<WebView>()
        device.waitFor(40, "cycle 2") {
            // Appends an id only when it differs from the last one, so seen records the order in
            // which items played.
            vm.playbackState.value.prepared?.item?.row?.id?.let { if (seen.lastOrNull() != it) seen += it }
            if (seen.lastOrNull() == "item-b1") assertTrue(device.texts().contains("Recogida de libros el lunes"))
            // Gathers every WebView in the window while item-b3 is current, so they can be checked
            // after it is replaced.
            if (seen.lastOrNull() == "item-b3") webViews += device.controller.get().window.decorView.allViews.filterIsInstance<WebView>()
            vm.playbackState.value.cycleNumber == 2
        }
        // Only the last five entries count: the four items in position order, then the wrap back
        // to item-b1.
        assertEquals(listOf("item-b1", "item-b2", "item-b3", "item-b4", "item-b1"), seen.takeLast(5))
        // The web item's WebView is destroyed once the next item replaces it.
        assertTrue(webViews.isNotEmpty() && webViews.all { shadowOf(it).wasDestroyCalled() })
        // Adds 2 to both parts and compares the result with (4, 4), so the test passes only when
        // downloadProgress is (2, 2).
        assertEquals(4 to 4, vm.syncState.value.downloadProgress.let { it.first + 2 to it.second + 2 })
        val cached = File(device.app.filesDir, "media_cache").listFiles()!!
        // Exactly two files are cached, and every item with a storage path must point at one of
        // them.
        assertEquals(2, cached.size)
        assertTrue(vm.syncState.value.items.filter { it.row.asset?.storagePath != null }.all { it.localFilePath in cached.map { f -> f.absolutePath } })

        // java.time numbers the days Monday 1 to Sunday 7, and modulo 7 turns Sunday into 0. For
        // example, Sunday gives 7 % 7 = 0 and Wednesday stays 3.
        val today = LocalDate.now().dayOfWeek.value % 7
        fun schedule(playlist: String, day: Int, priority: Int) = buildJsonObject {
            put("screen_id", id); put("playlist_id", playlist); put("day_of_week", day); put("start_time", "00:00:00")
            put("end_time", "23:59:59"); put("priority", priority); put("is_active", true)
        }
        // Only today's schedule matches, because the higher-priority row is for tomorrow, so the
        // avisos playlist must replace the default one.
        stub.store.insert("playlist_schedules", listOf(schedule("playlist-avisos", today, 5), schedule("playlist-bienvenida", (today + 1) % 7, 9)))
        device.waitFor(what = "scheduled playlist") { vm.syncState.value.activePlaylistIds == listOf("playlist-avisos") }
        device.waitFor(what = "scheduled item") { vm.playbackState.value.prepared?.item?.row?.playlistId == "playlist-avisos" }
    }

    @Test
    fun tappedLibraryPlaylistPlaysAndTheCrossReturnsToTheDashboard() {
        val device = pairedDashboard().first
        val vm = device.controller.get().vm
        device.waitForText("▶ Avisos")
        // Lets a second of frames pass before the tap.
        device.pump(1000)
        device.tap("▶ Avisos")
        device.waitFor(what = "manual playback") { vm.playbackState.value.prepared?.item?.row?.playlistId == "playlist-avisos" }
        assertEquals("playlist-avisos", vm.syncState.value.manualPlaylistId)
        device.tap("✕")
        device.waitForText("Colegio Demo")
        device.waitFor(what = "manual cleared") { vm.syncState.value.manualPlaylistId == null }

        // With the server gone, the immediate syncs behind ▶ and ✕ fail without taking the app down.
        val crashes = mutableListOf<Throwable>()
        // Catches uncaught exceptions on the main thread into crashes instead of failing the run,
        // and the finally block restores the previous handler.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            device.tap("▶ Avisos")
            device.waitFor(what = "manual playback again") { vm.playbackState.value.prepared?.item?.row?.playlistId == "playlist-avisos" }
            stub.stop()
            device.tap("✕")
            device.waitForText("Colegio Demo")
            device.tap("▶ Avisos")
            device.pump(1000)
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // Any exception raised by the failed syncs would show up here.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
