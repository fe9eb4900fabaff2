/*
 * Drives the player against a backend stub through first start, onboarding and pairing, checking
 * what the screen shows against the stub store's rows and the saved preferences. The first test
 * walks onboarding to the pairing screen, then restarts and expects the same code with no new
 * screens row. The second starts a device after the stub has stopped and expects the registration
 * error.
 */
package com.lanvovia.player

import android.content.Context
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J1 start, J2 onboarding, J3 registration and pairing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAndPairingTest {
    @Test
    fun firstRunOnboardsRegistersAndAKnownDeviceReusesItsRow() {
        val stub = startStub()
        try {
            val device = Device(stub.baseUrl).apply { start() }
            device.waitForText("Continuar al Player", seconds = 60)
            // Three items read as pending before any permission is granted.
            assertEquals(3, device.texts().count { it == "Pendiente" })
            device.tap("Conceder permiso")
            assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(device.controller.get()).lastRequestedPermission.requestedPermissions.single())
            device.grant("POST_NOTIFICATIONS")
            device.waitForText("✓")
            device.tap("Continuar al Player")
            device.waitForText("Código de emparejamiento")
            // single() fails the test if registration inserted no row or more than one.
            val row = stub.store.rows("screens").single()
            val code = row.text("pairing_code")!!
            assertEquals(6, code.length)
            assertTrue(code in device.texts())
            val prefs = device.app.getSharedPreferences(SettingsStore.PREFS, Context.MODE_PRIVATE)
            assertTrue(prefs.getBoolean(SettingsStore.KEY_ONBOARDING_DONE, false))
            assertEquals(prefs.getString(SettingsStore.KEY_DEVICE_ID, null), row.text("device_id"))

            // After a restart the known device must show the same code, so its screens row is
            // reused rather than a second one inserted.
            device.restart()
            device.waitForText(code)
            assertEquals(1, stub.store.rows("screens").size)
            device.close()
        } finally {
            stub.stop()
        }
    }

    @Test
    fun noServerShowsTheRegistrationError() {
        val stub = startStub()
        // Stopping the stub first leaves nothing listening at baseUrl, so registration fails.
        stub.stop()
        val device = pairedReadyDevice(stub.baseUrl).apply { start() }
        device.waitForText("No se pudo registrar la pantalla")
        device.close()
    }
}
