/*
 * End-to-end tests that seed the stub backend's tables, drive the paired device through its
 * on-screen labels and then assert the rows the app writes back. The first test walks live screen
 * alerts through confirm, dismiss and reply. The second uses a playlist that asks for read
 * confirmation and checks that its receipt and reply refer to that playlist.
 */
package com.lanvovia.player

import backendstub.Filter
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J8 alerts, J9 playlist read confirmation. */
class AlertsTest : AppTest() {
    @Test
    fun liveAlertsAreConfirmedDismissedAndAnsweredAndExpiredOnesNeverShow() {
        val (device, id) = pairedDashboard()
        val now = Instant.now()
        // Every alert targets this screen, requires confirmation and allows a reply; the alerts
        // differ only in message and time window.
        fun alert(message: String, from: Instant, to: Instant) = buildJsonObject {
            put("screen_id", id); put("message", message); put("color", "#b91c1c"); put("is_active", true)
            put("starts_at", from.toString()); put("expires_at", to.toString())
            put("requires_read_confirmation", true); put("allows_reply", true)
        }
        // Insertion order matters because the assertions below pick alerts by row index 1 and 2.
        // The first alert's window closed an hour ago, and the other two began a minute ago and
        // run for another hour.
        stub.store.insert("screen_alerts", listOf(
            alert("Caducado", now.minusSeconds(7200), now.minusSeconds(3600)),
            alert("Simulacro a las 11", now.minusSeconds(60), now.plusSeconds(3600)),
            alert("Salida anticipada", now.minusSeconds(60), now.plusSeconds(3600)),
        ))
        device.waitForText("Simulacro a las 11")
        device.tap("Enterado ✓")
        device.waitForText("✓ Confirmado")
        val simulacro = stub.store.rows("screen_alerts")[1].text("id")
        // Exactly one receipt must exist, and it pairs the confirmed alert with this screen.
        assertEquals(listOf(simulacro to id), stub.store.rows("alert_read_receipts").map { it.text("alert_id") to it.text("screen_id") })
        // Dismissing the first live alert must bring up the second one.
        device.tap("✕")
        device.waitForText("Salida anticipada")
        device.tap("Responder")
        device.tap("Escribe tu mensaje…")
        device.type("Recibido")
        device.tap("Enviar")
        device.waitFor(what = "reply row") { stub.store.rows("screen_messages").isNotEmpty() }
        val reply = stub.store.rows("screen_messages").single()
        assertEquals(listOf("reply", "Recibido", stub.store.rows("screen_alerts")[2].text("id")),
            listOf(reply.text("kind"), reply.text("body"), reply.text("in_reply_to_alert_id")))
        // Checks every visible text, so the expired alert must not appear anywhere on screen.
        assertTrue(device.texts().none { "Caducado" in it })
    }

    @Test
    fun confirmationRequiredPlaylistAsksFromCycleTwoAndTheReceiptCarriesTheCycle() {
        val (device, id) = pairedDashboard()
        // One-second items make the playlist cycle fast enough to reach cycle two within the
        // default waits.
        stub.store.update("playlist_items", listOf(Filter.parse("playlist_id=eq.playlist-avisos")), buildJsonObject { put("duration_seconds", 1) })
        stub.store.insert("screen_playlists", listOf(buildJsonObject {
            put("screen_id", id); put("playlist_id", "playlist-avisos"); put("position", 0)
        }))
        val vm = device.controller.get().vm
        device.waitFor(what = "first cycle") { vm.playbackState.value.prepared != null }
        // During cycle one the confirm button must be absent.
        assertTrue(device.texts().none { it == "Enterado ✓" })
        device.waitFor(what = "cycle 2") { vm.playbackState.value.cycleNumber == 2 }
        device.tap("Enterado ✓")
        device.waitFor(what = "receipt") { stub.store.rows("playlist_read_receipts").isNotEmpty() }
        val receipt = stub.store.rows("playlist_read_receipts").single()
        assertEquals("playlist-avisos", receipt.text("playlist_id"))
        assertEquals(2, receipt["cycle_number"]!!.jsonPrimitive.int)
        // Passes either when the button hides after the confirmation or once playback has moved
        // past cycle two, because the short items can end the cycle first.
        device.waitFor(what = "confirm hidden") { device.texts().none { it == "Enterado ✓" } || vm.playbackState.value.cycleNumber > 2 }
        device.tap("Responder")
        device.tap("Escribe tu mensaje…")
        device.type("Leído")
        device.tap("Enviar")
        device.waitFor(what = "reply row") { stub.store.rows("screen_messages").isNotEmpty() }
        // The reply row carries the playlist id, linking the reply to the playlist.
        assertEquals("playlist-avisos", stub.store.rows("screen_messages").single().text("in_reply_to_playlist_id"))
    }
}
