package com.lanvovia.player.data

import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseApi(
    private val anonKey: String,
    private val client: HttpClient,
) {
    /** Posts an incoming message row to the screen_messages table; false on any failure. */
    suspend fun sendReplyMessage(
        screenId: String,
        ownerId: String,
        body: String,
        kind: String,
        alertId: String?,
        playlistId: String?,
    ): Boolean = try {
        val row = mutableMapOf<String, Any>().apply {
            put("screen_id", screenId)
            put("owner_id", ownerId)
            put("kind", kind)
            put("direction", "incoming")
            put("body", body.trim())
            put("status", "unread")
            // Null reply ids are left out of the row, not sent as null.
            if (alertId != null) put("in_reply_to_alert_id", alertId)
            if (playlistId != null) put("in_reply_to_playlist_id", playlistId)
        }
        val response = client.prepareRequest {
            url(rest("screen_messages"))
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            // With minimal return no row comes back, so only the status is checked.
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            // The row is sent as a one-element JSON array.
            setBody(listOf(row))
            method = HttpMethod.Post
        }.execute()
        response.status.isSuccess()
    } catch (t: Throwable) {
        DiagnosticLog.w("supabase", "reply failed", t); false
    }

    /**
     * Branches are checked in ascending order, so each covers codes above the previous bound: 45
     * gives "Niebla", 80 "Chubascos". Negative codes reach the "<= 3" branch, and codes above 99
     * give a dash.
     */
    private fun wmoDescription(code: Int): String = when {
        code == 0 -> "Despejado"
        code <= 3 -> "Parcialmente nublado"
        code <= 48 -> "Niebla"
        code <= 57 -> "Llovizna"
        code <= 67 -> "Lluvia"
        code <= 77 -> "Nieve"
        code <= 82 -> "Chubascos"
        code <= 86 -> "Nevadas"
        code <= 99 -> "Tormenta"
        else -> "—"
    }

    /**
     * The zero defaults let missing fields still decode, but a missing weather_code then reads as
     * "Despejado".
     */
    @Serializable
    private data class OpenMeteoCurrent(
        @SerialName("temperature_2m") val temperature: Double = 0.0,
        @SerialName("apparent_temperature") val feels: Double = 0.0,
        @SerialName("relative_humidity_2m") val humidity: Double = 0.0,
        @SerialName("wind_speed_10m") val wind: Double = 0.0,
        @SerialName("weather_code") val code: Int = 0,
    )
}
