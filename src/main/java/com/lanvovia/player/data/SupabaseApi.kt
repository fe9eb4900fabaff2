/*
 * Talks to a Supabase project's PostgREST API on behalf of the player, and also to an app API base
 * (storage proxy, RSS) and to Open-Meteo for weather. Every Supabase URL is built by rest() from
 * the project URL, and every Supabase request sends the anon key both as the apikey header and as
 * a bearer token. Reads decode JSON arrays through one shared client whose Json settings tolerate
 * extra columns, and writes post one-element JSON arrays or PATCH bodies with a Prefer header. The
 * screen lookup, screen insert, playlist, schedule, alert, item, creation and metadata reads let
 * exceptions reach the caller. The other calls catch failures and return null, false or an empty
 * list, and most of them log through DiagnosticLog. Pending admin messages are meant to be fetched
 * and then acknowledged with markMessageRead.
 */
package com.lanvovia.player.data

import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.CreationDoc
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.data.model.PlaylistLiteRow
import com.lanvovia.player.data.model.PlaylistMeta
import com.lanvovia.player.data.model.ProfileRow
import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.data.model.ScreenPlaylistRow
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.data.model.WeatherData
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Supabase REST client: suspend calls that fetch playlist items, creations,
 * playlist metadata and storage downloads.
 *
 * Wraps the remote calls made by the player. Every method catches its own failures, logs them and
 * returns null or false instead of throwing.
 */
class SupabaseApi(
    private val supabaseUrl: String,
    private val anonKey: String,
    engine: HttpClientEngine = OkHttp.create(),
) {
    /**
     * The content negotiation plugin uses this instance, so every body() call decodes with these
     * settings. ignoreUnknownKeys lets select=* responses carry columns the model classes lack
     * without failing, and isLenient relaxes strict JSON syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * One client serves Supabase and non-Supabase calls alike. Response validation is not enabled,
     * so an HTTP error status raises nothing by itself. It only fails later if its body cannot be
     * decoded into the expected type.
     */
    private val client = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        // INFO logs a summary line per request and response, not headers or bodies.
        install(Logging) { level = LogLevel.INFO }
    }

    private fun rest(path: String) = "${supabaseUrl.trimEnd('/')}/rest/v1/$path"

    /**
     * Inline with a reified T so the element type of the list reaches body() at runtime. The
     * filter is appended verbatim, so it must already be PostgREST syntax such as
     * "device_id=eq.X". findScreenByDevice is the only caller, and failures propagate.
     */
    private suspend inline fun <reified T> select(
        table: String,
        filter: String? = null,
        order: String? = null,
        limit: Int? = null,
    ): List<T> {
        val url = buildString {
            append(rest(table)); append("?select=*")
            if (filter != null) append("&$filter")
            if (order != null) append("&order=$order")
            if (limit != null) append("&limit=$limit")
        }
        // The anon key goes out twice, as apikey and as the Authorization bearer, the same pair
        // repeated on every Supabase request below.
        return client.get(url) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    /**
     * Returns the first matching row, or null when none match. deviceId is inserted without URL
     * encoding, and network or decoding errors are thrown.
     */
    suspend fun findScreenByDevice(deviceId: String): ScreenRow? =
        select<ScreenRow>("screens", filter = "device_id=eq.$deviceId").firstOrNull()

    /**
     * Creates the screen row as unpaired and returns the stored row, or null if the response array
     * is empty. Exceptions are not caught here.
     */
    suspend fun insertScreen(deviceId: String, pairingCode: String): ScreenRow? =
        client.post(rest("screens")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            // return=representation makes PostgREST send the inserted row back, which is what the
            // List<ScreenRow> decode below reads. With return=minimal the body would be empty.
            header("Prefer", "return=representation")
            contentType(ContentType.Application.Json)
            setBody(listOf(mapOf(
                "device_id" to deviceId,
                "pairing_code" to pairingCode,
                "status" to "unpaired",
            )))
        }.body<List<ScreenRow>>().firstOrNull()

    // Heartbeat errors are only logged, never thrown to the caller.
    suspend fun heartbeat(deviceId: String) {
        // Calls a database function through the /rpc/ path. The JSON key must match the function's
        // parameter name. Only exceptions reach onFailure, because a non-2xx reply is never
        // inspected.
        runCatching {
            val url = "${supabaseUrl.trimEnd('/')}/rest/v1/rpc/screen_heartbeat"
            client.post(url) {
                header("apikey", anonKey)
                header(HttpHeaders.Authorization, "Bearer $anonKey")
                contentType(ContentType.Application.Json)
                setBody(mapOf("_device_id" to deviceId))
            }
        }.onFailure { DiagnosticLog.w("supabase", "heartbeat failed", it) }
    }

    /**
     * Rows for one screen, sorted by position ascending. screenId is not encoded and exceptions
     * propagate.
     */
    suspend fun defaultPlaylists(screenId: String): List<ScreenPlaylistRow> =
        client.get(rest("screen_playlists") +
            "?select=*&screen_id=eq.$screenId&order=position.asc") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()

    /**
     * No order parameter is sent, so rows come in server order. Exceptions propagate.
     */
    suspend fun schedules(screenId: String): List<ScheduleRow> =
        client.get(rest("playlist_schedules") + "?select=*&screen_id=eq.$screenId") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()

    /**
     * The is_active filter is applied server-side, so inactive alerts never arrive.
     */
    suspend fun alerts(screenId: String): List<AlertRow> =
        client.get(rest("screen_alerts") +
            "?select=*&screen_id=eq.$screenId&is_active=eq.true") {
            header("apikey", anonKey)
            header(HttpHeaders.Authorization, "Bearer $anonKey")
        }.body()
    /**
     * Fetches items for several playlists in one request. Sorting is by position only, so items of
     * different playlists interleave and callers must group by playlist_id.
     * asset:media_assets(...) embeds the related media row under the key "asset".
     */
    suspend fun playlistItems(playlistIds: List<String>): List<PlaylistItemRow> {
        // Skipping the request for an empty list avoids sending an empty in.() filter.
        if (playlistIds.isEmpty()) return emptyList()
        val inList = playlistIds.joinToString(",")
        // For ids ["p1","p2"] the filter becomes playlist_id=in.(p1,p2). The ids are joined
        // without encoding.
        val url = rest("playlist_items") +
            "?select=id,playlist_id,position,duration_seconds,start_seconds,end_seconds,pdf_page,muted,creation_id,asset:media_assets(id,name,storage_path,source_url,mime_type,kind)" +
            "&playlist_id=in.($inList)&order=position.asc"
        return client.get(url) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    /**
     * Same in.() batching by id as playlistItems: empty input returns without a request, and
     * failures propagate.
     */
    suspend fun creations(ids: List<String>): List<CreationDoc> {
        if (ids.isEmpty()) return emptyList()
        val inList = ids.joinToString(",")
        return client.get(rest("creations") + "?select=*&id=in.($inList)") {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    /**
     * Batched playlist rows by id, with the same empty-input shortcut and no error handling.
     */
    suspend fun playlistMeta(ids: List<String>): List<PlaylistMeta> {
        if (ids.isEmpty()) return emptyList()
        val inList = ids.joinToString(",")
        return client.get(rest("playlists") + "?select=*&id=in.($inList)") {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    suspend fun downloadStorage(path: String): ByteArray? {
        val url = MediaUrls.supabaseStorageUrl(supabaseUrl, path)
        // Exceptions are logged with the requested path and turned into null. MediaUrls decides
        // the final storage URL.
        return runCatching {
            client.get(url) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<ByteArray>()
        }.onFailure { DiagnosticLog.w("supabase", "storage download failed: $path", it) }.getOrNull()
    }


    /**
     * Downloads through the app API base instead of Supabase directly, so no apikey or
     * Authorization headers are sent. Returns null after logging on failure.
     */
    suspend fun downloadViaApiProxy(apiBase: String, path: String): ByteArray? =
        runCatching {
            client.get(MediaUrls.storageProxyUrl(apiBase, path)).body<ByteArray>()
        }.onFailure {
            DiagnosticLog.w("supabase", "proxy download failed: $path", it)
        }.getOrNull()

    /**
     * Asks a server-side endpoint for at most 10 items and keeps only their titles. parameter()
     * URL-encodes feedUrl. Any failure returns an empty list without logging, and the response's
     * error field is not read.
     */
    suspend fun fetchRss(apiBase: String, feedUrl: String): List<String> {
        return runCatching {
            val response = client.get("${apiBase.trimEnd('/')}/api/public/rss") {
                parameter("url", feedUrl)
                parameter("limit", 10)
            }.body<RssResponse>()
            response.items.map { it.title }
        }.getOrDefault(emptyList())
    }

    suspend fun fetchPendingAdminMessage(screenId: String): ScreenMessageRow? {
        return runCatching {
            // Picks the single oldest unread outgoing message. Nothing here changes its status, so
            // the same message comes back on every call until markMessageRead is given its id.
            val url = rest("screen_messages") +
                "?select=id,body,direction,status" +
                "&screen_id=eq.$screenId" +
                "&direction=eq.outgoing" +
                "&status=eq.unread" +
                "&order=created_at.asc" +
                "&limit=1"
            client.get(url) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<ScreenMessageRow>>().firstOrNull()
        }.onFailure { DiagnosticLog.w("supabase", "fetch pending message failed", it) }
            .getOrNull()
    }
    /** Marks a screen message as read; failures are only logged. */
    suspend fun markMessageRead(id: String) {
        runCatching {
            // The id is URL-encoded before being used as the PATCH filter. The response status is
            // not checked, so only exceptions get logged.
            client.patch(rest("screen_messages") + "?id=eq.${id.encodeURLParameter()}") {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
                header("Prefer", "return=minimal")
                contentType(ContentType.Application.Json)
                setBody(mapOf("status" to "read"))
            }
        }.onFailure { DiagnosticLog.w("supabase", "mark message read failed", it) }
    }

    /** Send a text message from the player. Spontaneous by default. */
    suspend fun sendScreenMessage(
        screenId: String,
        ownerId: String,
        body: String,
        kind: String = "spontaneous",
    ): Boolean = try {
        // Inserts one row marked incoming and unread, with surrounding whitespace trimmed from the
        // body. Unlike most writes here, the status is checked explicitly.
        val resp = client.post(rest("screen_messages")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            setBody(
                listOf(
                    mapOf(
                        "screen_id" to screenId,
                        "owner_id" to ownerId,
                        "kind" to kind,
                        "direction" to "incoming",
                        "body" to body.trim(),
                        "status" to "unread",
                    ),
                ),
            )
        }
        if (resp.status.isSuccess()) {
            DiagnosticLog.i("supabase", "message sent screen=$screenId")
            true
        } else {
            // Reads the response text so the server's error description lands in the log next to
            // the status.
            val err = resp.bodyAsText()
            DiagnosticLog.w("supabase", "send message HTTP ${resp.status}: $err")
            false
        }
    } catch (t: Throwable) {
        DiagnosticLog.w("supabase", "send message failed", t)
        false
    }

    /**
     * Fetch the profile of a user; null when it is missing or the request fails.
     */
    suspend fun fetchProfile(userId: String): ProfileRow? {
        // Failures are not logged, and a missing profile and a failed request both yield null.
        return runCatching {
            client.get(rest("profiles") + "?select=display_name,brand_logo_path&user_id=eq.${userId.encodeURLParameter()}") {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<ProfileRow>>().firstOrNull()
        }.getOrNull()
    }
    /**
     * Up to 10 published posts for the owner, requested pinned first and then newest first.
     * Failures are logged and give an empty list.
     */
    suspend fun fetchPublishedNews(ownerId: String): List<NewsPostRow> {
        return runCatching {
            client.get(
                rest("news_posts") +
                    "?select=id,title,body,image_url,pinned&" +
                    "owner_id=eq.${ownerId.encodeURLParameter()}&published=eq.true&" +
                    "order=pinned.desc&order=created_at.desc&limit=10",
            ) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<NewsPostRow>>()
        }.onFailure { DiagnosticLog.w("supabase", "fetch news failed", it) }
            .getOrDefault(emptyList())
    }

    /**
     * The owner's photos in position order. On failure it logs and returns an empty list.
     */
    suspend fun fetchCenterPhotos(ownerId: String): List<CenterPhotoRow> {
        return runCatching {
            client.get(
                rest("center_photos") +
                    "?select=id,caption,source_url,storage_path&owner_id=eq.${ownerId.encodeURLParameter()}&order=position.asc",
            ) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<CenterPhotoRow>>()
        }.onFailure { DiagnosticLog.w("supabase", "fetch center photos failed", it) }
            .getOrDefault(emptyList())
    }

    /**
     * Only playlists flagged visible_in_library, sorted by name. Failures give an empty list
     * without logging.
     */
    suspend fun fetchLibraryPlaylists(ownerId: String): List<PlaylistLiteRow> {
        return runCatching {
            client.get(
                rest("playlists") +
                    "?select=id,name,description&owner_id=eq.${ownerId.encodeURLParameter()}&" +
                    "visible_in_library=eq.true&order=name.asc",
            ) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<PlaylistLiteRow>>()
        }.getOrDefault(emptyList())
    }

    // Absolute URLs are kept; anything else is treated as a storage path.
    fun resolveBrandLogoUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return MediaUrls.supabaseStorageUrl(supabaseUrl, path)
    }

    // ─── Weather (Open-Meteo, Galicia coordinates) ──────────────────────────

    suspend fun fetchWeather(): WeatherData? = runCatching {
        // Fixed coordinates and current-conditions fields. timezone=auto lets the service pick the
        // zone from the location.
        val url = "https://api.open-meteo.com/v1/forecast?" +
            "latitude=43.37&longitude=-8.40&current=temperature_2m,relative_humidity_2m," +
            "apparent_temperature,weather_code,wind_speed_10m&timezone=auto"
        val resp = client.get(url)
        // This return exits fetchWeather itself, because runCatching is inline. A non-2xx status
        // therefore yields null after one warning.
        if (!resp.status.isSuccess()) { DiagnosticLog.w("supabase", "weather HTTP ${resp.status}"); return null }
        // A response without a current block yields null and is not logged.
        val current = resp.body<OpenMeteoResponse>().current ?: return null
        // toInt truncates toward zero: 12.8 °C becomes 12 and -0.6 becomes 0.
        WeatherData(
            temp = current.temperature.toInt(),
            feels = current.feels.toInt(),
            humidity = current.humidity.toInt(),
            wind = current.wind.toInt(),
            code = current.code,
            desc = wmoDescription(current.code),
        )
    }.getOrElse { error ->
        DiagnosticLog.w("supabase", "fetch weather failed", error); null
    }

    // ─── Alert read receipts ────────────────────────────────────────────────

    suspend fun insertAlertReadReceipt(alertId: String, screenId: String): Boolean = runCatching {
        // True only for a 2xx status. A non-2xx reply gives false without logging, and an
        // exception is logged and gives false.
        client.post(rest("alert_read_receipts")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            setBody(listOf(mapOf("alert_id" to alertId, "screen_id" to screenId)))
        }.status.isSuccess()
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
            // Wrapping each value as a JsonPrimitive gives the map one JSON element type while
            // cycle_number stays a JSON number.
            setBody(
                listOf(
                    mapOf(
                        "playlist_id" to JsonPrimitive(playlistId),
                        "screen_id" to JsonPrimitive(screenId),
                        "cycle_number" to JsonPrimitive(cycleNumber),
                    )
                )
            )
        }.status.isSuccess()
    }.getOrElse { error ->
        DiagnosticLog.w("supabase", "playlist receipt failed", error); false
    }

    /** Posts an incoming message row to the screen_messages table; false on any failure. */
    suspend fun sendReplyMessage(
        screenId: String,
        ownerId: String,
        body: String,
        kind: String,
        alertId: String?,
        playlistId: String?,
    ): Boolean = try {
        // The reply-link keys are added only when present, so absent links are left out of the row
        // instead of being sent as null.
        val row = mutableMapOf<String, Any>().apply {
            put("screen_id", screenId)
            put("owner_id", ownerId)
            put("kind", kind)
            put("direction", "incoming")
            put("body", body.trim())
            put("status", "unread")
            if (alertId != null) put("in_reply_to_alert_id", alertId)
            if (playlistId != null) put("in_reply_to_playlist_id", playlistId)
        }
        // prepareRequest plus execute sends the request just as post() would. The method is set
        // inside the builder, so its position there does not matter.
        val response = client.prepareRequest {
            url(rest("screen_messages"))
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            setBody(listOf(row))
            method = HttpMethod.Post
        }.execute()
        // A non-2xx status returns false without logging. Only exceptions reach the catch below.
        response.status.isSuccess()
    } catch (t: Throwable) {
        DiagnosticLog.w("supabase", "reply failed", t); false
    }

    /**
     * WMO weather-code ranges are checked in ascending order and the first match wins. Code 45
     * gives "Niebla", because 45 ≤ 48 is the first bound it meets, and 61 gives "Lluvia". Codes
     * above 99 give "—", and negative codes land on the second branch.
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
     * The defaults let a missing field decode as 0 instead of failing. SerialName maps the API's
     * field names to these properties.
     */
    @Serializable
    private data class OpenMeteoCurrent(
        @SerialName("temperature_2m") val temperature: Double = 0.0,
        @SerialName("apparent_temperature") val feels: Double = 0.0,
        @SerialName("relative_humidity_2m") val humidity: Double = 0.0,
        @SerialName("wind_speed_10m") val wind: Double = 0.0,
        @SerialName("weather_code") val code: Int = 0,
    )

    /**
     * title has no default, so a single item without one fails the whole decode and fetchRss
     * returns an empty list.
     */
    @Serializable
    data class RssItemDto(val title: String)

    /**
     * Both fields have defaults, so even "{}" decodes to no items and no error.
     */
    @Serializable
    data class RssResponse(
        val items: List<RssItemDto> = emptyList(),
        val error: String? = null
    )

    // Weather payload; only the "current" block is read.
    @Serializable
    private data class OpenMeteoResponse(
        val current: OpenMeteoCurrent? = null
    )

}
