/*
 * Runs the paired device against the stub and checks the dashboard's content and both directions
 * of screen messages. The assertions cover visible texts and the rows in screen_messages.
 */
package com.lanvovia.player

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J4 paired dashboard, J10 admin message in, J11 message to the admin. */
class DashboardAndMessagesTest : AppTest() {
    @Test
    fun pairingBringsTheDashboardWithRotatingNewsAndPhotos() {
        val device = pairedDashboard().first
        device.waitForText("Bienvenida al curso")
        val texts = device.texts()
        // All of these texts must be present together on the first dashboard screen; the failure
        // message prints the full list seen.
        listOf("HORA", "Cargando tiempo…", "DESTACADO", "Nuestro patio", "▶ Bienvenida", "▶ Avisos", "1/3", "1/2")
            .forEach { assertTrue("$it in $texts", it in texts) }
        // The 12-second waits give the news and photo rotations time to reach later entries.
        device.waitForText("Reunión de familias", seconds = 12)
        device.waitForText("Escudo del colegio", seconds = 12)
    }

    @Test
    fun adminMessageShowsAndDismissingMarksItRead() {
        val (device, id) = pairedDashboard()
        stub.store.insert("screen_messages", listOf(buildJsonObject {
            put("screen_id", id); put("owner_id", "owner-1"); put("kind", "spontaneous")
            // Here outgoing marks a message from the admin to the screen; the screen's own message
            // below is stored as incoming.
            put("direction", "outgoing"); put("body", "Reunión a las 12"); put("status", "unread")
        }))
        device.waitForText("Reunión a las 12")
        device.tap("Cerrar")
        // Closing the message must flip its row's status to read.
        device.waitFor(what = "message read") { stub.store.rows("screen_messages").single().text("status") == "read" }
        assertTrue("Reunión a las 12" !in device.texts())
    }

    @Test
    fun messageToTheAdminIsSentAndFailsWithoutServer() {
        val (device, id) = pairedDashboard()
        device.tap("Mensaje al administrador")
        device.tap("Escribe tu mensaje…")
        device.type("Falta papel")
        device.tap("Enviar")
        device.waitForText("Mensaje enviado ✓")
        val row = stub.store.rows("screen_messages").single()
        assertEquals(listOf(id, "owner-1", "incoming", "spontaneous", "Falta papel", "unread"),
            listOf("screen_id", "owner_id", "direction", "kind", "body", "status").map { row.text(it) })
        // The success notice has to close by itself within five seconds.
        device.waitFor(5, "modal closed") { "Mensaje enviado ✓" !in device.texts() }

        // With the stub stopped, the next send fails, and that failure must appear as an on-screen
        // error text.
        stub.stop()
        device.tap("Mensaje al administrador")
        device.tap("Escribe tu mensaje…")
        device.type("Otra vez")
        device.tap("Enviar")
        device.waitForText("No se pudo enviar el mensaje")
    }
}
