package com.lanvovia.player

import android.content.Context
import backendstub.StubHandle
import backendstub.startStubServer
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.device.Device
import java.io.File
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import backendstub.Filter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

fun startStub(): StubHandle = startStubServer(0, File("stubs/seed.json"), File("stubs/media"))

/** A device whose onboarding is already done, started against [server]. */
fun pairedReadyDevice(server: String): Device = Device(server).apply {
    app.getSharedPreferences(SettingsStore.PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(SettingsStore.KEY_ONBOARDING_DONE, true).commit()
}

fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.jsonPrimitive?.content

/** Starts a device against [stub], pairs its screen as the admin would and waits for the dashboard. */
fun pairedDashboard(stub: StubHandle): Pair<Device, String> {
    val device = pairedReadyDevice(stub.baseUrl).apply { start() }
    device.waitForText("Código de emparejamiento")
    val id = stub.store.rows("screens").single().text("id")!!
    stub.store.update("screens", listOf(Filter.parse("id=eq.$id")), buildJsonObject { put("owner_id", "owner-1") })
    device.waitForText("Colegio Demo")
    return device to id
}

/** A stand-in server per test, and the device started against it, closed after each test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    protected val stub = startStub()
    protected var device: Device? = null

    @After
    fun stop() {
        device?.close()
        stub.stop()
    }

    protected fun pairedDashboard(): Pair<Device, String> = pairedDashboard(stub).also { device = it.first }
}
