/*
 * Tests that a change pushed by the stub reaches the screen sooner than the next poll would bring
 * it. Also tests that a new alert arriving while the app is in the background posts a notification
 * whose tap targets MainActivity.
 */
package com.lanvovia.player

import android.app.NotificationManager
import android.content.Context
import backendstub.Filter
import com.lanvovia.player.util.PlayerNotificationHelper
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J12 realtime, J13 bring to front and notifications. */
class RealtimeAndNotificationTest : AppTest() {
    @Test
    fun aChangeFramePushesTheNewNameBeforeTheNextPoll() {
        // Stored in the base class field so that the After hook closes the device.
        val device = pairedReadyDevice(stub.baseUrl).also { device = it }
        device.start()
        device.waitForText("Código de emparejamiento")
        val screen = { stub.store.rows("screens").single() }
        // Right after a poll's heartbeat the next poll is about 5 s away.
        val seen = screen().text("last_seen_at")
        // Waits until last_seen_at changes, which lines the update below up with the start of a
        // poll interval.
        device.waitFor(what = "a poll") { screen().text("last_seen_at") != seen }
        val started = System.nanoTime()
        stub.store.update("screens", listOf(Filter.parse("id=eq.${screen().text("id")}")), buildJsonObject { put("name", "Recepción") })
        device.waitForText("Recepción", seconds = 3)
        // The name must arrive in under 3000 ms, well before the next poll, so it can only have
        // come from the push.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 3_000)
    }

    @Test
    fun aNewAlertInTheBackgroundPostsANotificationThatOpensTheActivity() {
        val (device, id) = pairedDashboard()
        val manager = device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must already exist once the dashboard is up.
        assertNotNull(manager.getNotificationChannel(PlayerNotificationHelper.CHANNEL_ID))
        device.background()
        stub.store.insert("screen_alerts", listOf(buildJsonObject {
            put("screen_id", id); put("message", "Evacuación"); put("is_active", true)
            put("starts_at", Instant.now().minusSeconds(30).toString()); put("expires_at", Instant.now().plusSeconds(600).toString())
        }))
        // Robolectric's shadow NotificationManager records every posted notification.
        device.waitFor(what = "notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        val notification = shadowOf(manager).allNotifications.single()
        // android.title and android.text are the extras keys that NotificationCompat fills from
        // setContentTitle and setContentText.
        assertEquals("Nuevo aviso", notification.extras.getString("android.title"))
        assertEquals("Evacuación", notification.extras.getString("android.text"))
        // The content intent must resolve to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // The activity asked to come to the front; the device brings it back.
        device.waitForText("Evacuación")
    }
}
