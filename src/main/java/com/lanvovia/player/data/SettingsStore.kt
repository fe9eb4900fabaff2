package com.lanvovia.player.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Preferences are read on the IO dispatcher, off the main thread.
 *
 * Ajustes del player en las preferencias de la app: id del dispositivo, onboarding táctil y
 * servidor (URL de Supabase, clave anon, base de la API).
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Emits on start and whenever a server setting changes; a new device id alone emits nothing. */
    val config: Flow<PlayerConfig> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in SERVER_KEYS) trySend(read())
        }
        trySend(read())
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    val touchOnboardingDone: Flow<Boolean> =
        flow { emit(prefs.getBoolean(KEY_ONBOARDING_DONE, false)) }.flowOn(Dispatchers.IO)

    @Synchronized
    fun ensureDeviceId(generate: () -> String): String =
        prefs.getString(KEY_DEVICE_ID, null) ?: generate().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).commit()
        }

    fun setTouchOnboardingDone() {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).commit()
    }

    private fun read() = PlayerConfig(
        deviceId = prefs.getString(KEY_DEVICE_ID, null),
        supabaseUrl = prefs.getString(KEY_SUPABASE_URL, null) ?: DEFAULT_SERVER,
        supabaseKey = prefs.getString(KEY_SUPABASE_KEY, null) ?: DEFAULT_KEY,
        apiBase = prefs.getString(KEY_API_BASE, null) ?: DEFAULT_SERVER,
    )

    companion object {
        const val PREFS = "player_settings"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ONBOARDING_DONE = "touch_onboarding_done"
        const val KEY_SUPABASE_URL = "supabase_url"
        const val KEY_SUPABASE_KEY = "supabase_key"
        const val KEY_API_BASE = "api_base"
        private val SERVER_KEYS = setOf(KEY_SUPABASE_URL, KEY_SUPABASE_KEY, KEY_API_BASE)

        /** The stand-in server's default port on this machine (stubs/). */
        const val DEFAULT_SERVER = "http://localhost:54321"
        const val DEFAULT_KEY = "YOUR_SUPABASE_ANON_KEY"
    }
}
