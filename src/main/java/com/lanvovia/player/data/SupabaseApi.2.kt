package com.lanvovia.player.data

import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.data.model.ScreenPlaylistRow
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class SupabaseApi(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val client: HttpClient,
) {
    // Heartbeat errors are only logged, never thrown to the caller.
    suspend fun heartbeat(deviceId: String) {
        runCatching {
            // Trimming a trailing slash keeps a base URL ending in "/" from producing a double
            // slash before the rest path.
            val url = "${supabaseUrl.trimEnd('/')}/rest/v1/rpc/screen_heartbeat"
            client.post(url) {
                header("apikey", anonKey)
                // Supabase's gateway requires the apikey header, and the bearer token selects the
                // role, so both carry the anon key.
                header(HttpHeaders.Authorization, "Bearer $anonKey")
                contentType(ContentType.Application.Json)
                // The JSON key must match the RPC's parameter name exactly.
                setBody(mapOf("_device_id" to deviceId))
            }
        }.onFailure { DiagnosticLog.w("supabase", "heartbeat failed", it) }
    }

    /**
     * Unlike heartbeat, request and decoding failures propagate to the caller.
     */
    suspend fun defaultPlaylists(screenId: String): List<ScreenPlaylistRow> =
        client.get(rest("screen_playlists") +
            "?select=*&screen_id=eq.$screenId&order=position.asc") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()

    suspend fun schedules(screenId: String): List<ScheduleRow> =
        client.get(rest("playlist_schedules") + "?select=*&screen_id=eq.$screenId") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()

    suspend fun alerts(screenId: String): List<AlertRow> =
        client.get(rest("screen_alerts") +
            "?select=*&screen_id=eq.$screenId&is_active=eq.true") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()
}
