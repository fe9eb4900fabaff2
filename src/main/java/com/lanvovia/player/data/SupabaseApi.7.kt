package com.lanvovia.player.data

import com.lanvovia.player.data.model.WeatherData
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Wraps the remote calls made by the player. Every method catches its own failures, logs them and
 * returns null or false instead of throwing.
 */
class SupabaseApi(
    private val anonKey: String,
    private val client: HttpClient,
) {

    // ─── Weather (Open-Meteo, Galicia coordinates) ──────────────────────────

    suspend fun fetchWeather(): WeatherData? = runCatching {
        val url = "https://api.open-meteo.com/v1/forecast?" +
            "latitude=43.37&longitude=-8.40&current=temperature_2m,relative_humidity_2m," +
            "apparent_temperature,weather_code,wind_speed_10m&timezone=auto"
        val resp = client.get(url)
        if (!resp.status.isSuccess()) { DiagnosticLog.w("supabase", "weather HTTP ${resp.status}"); return null }
        // A missing "current" block or a body that fails to parse also yields null.
        val current = resp.body<OpenMeteoResponse>().current ?: return null
        // toInt truncates toward zero, so 12.7 becomes 12 and -0.6 becomes 0.
        WeatherData(
            currentTemp = current.temperature.toInt(),
            feelsLike = current.feels.toInt(),
            humidity = current.humidity.toInt(),
            windSpeed = current.wind.toInt(),
            weatherCode = current.code,
            description = wmoDescription(current.code),
        )
    }.getOrElse { error ->
        DiagnosticLog.w("supabase", "fetch weather failed", error); null
    }

    // ─── Alert read receipts ────────────────────────────────────────────────

    suspend fun insertAlertReadReceipt(alertId: String, screenId: String): Boolean = runCatching {
        client.post(rest("alert_read_receipts")) {
            // The anon key is sent both as apikey and as the bearer token.
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            // Asks the server not to echo the inserted row back.
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            // A one-element array, the same shape a bulk insert takes.
            setBody(listOf(mapOf("alert_id" to alertId, "screen_id" to screenId)))
        }
        // True only means the request completed without throwing.
        true
    }.getOrElse { error ->
        DiagnosticLog.w("supabase", "alert receipt failed", error); false
    }

    // ─── Playlist read receipts ─────────────────────────────────────────────

    suspend fun insertPlaylistReadReceipt(
        playlistId: String,
        screenId: String,
        cycleNumber: Int,
    ): Boolean = runCatching {
        client.post(rest("playlist_read_receipts")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            setBody(
                listOf(
                    mapOf(
                        "playlist_id" to playlistId,
                        "screen_id" to screenId,
                        "cycle_number" to cycleNumber,
                    )
                )
            )
        }
        true
    }.getOrElse { error ->
        DiagnosticLog.w("supabase", "playlist receipt failed", error); false
    }

}
