package com.lanvovia.player

import android.content.Context
import backendstub.StubHandle
import backendstub.startStubServer
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.device.Device
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

fun startStub(): StubHandle = startStubServer(0, File("stubs/seed.json"), File("stubs/media"))

/** A device whose onboarding is already done, started against [server]. */
fun pairedReadyDevice(server: String): Device = Device(server).apply {
    app.getSharedPreferences(SettingsStore.PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(SettingsStore.KEY_ONBOARDING_DONE, true).commit()
}

fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.jsonPrimitive?.content
