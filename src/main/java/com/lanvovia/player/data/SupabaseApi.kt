package com.lanvovia.player.data

import com.lanvovia.player.data.model.ScreenRow
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

public class SupabaseApi(
    private val supabaseUrl: String,
    private val anonKey: String,
) {
    /**
     * Unknown keys are ignored so extra table columns don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val client = HttpClient(Android) {
        install(ContentNegotiation) { json(json) }
        install(Logging) { level = LogLevel.INFO }
    }

    /**
     * Trimming stops a trailing slash in supabaseUrl from doubling before /rest.
     */
    private fun rest(path: String) = "${supabaseUrl.trimEnd('/')}/rest/v1/$path"

    /**
     * Inline and reified keep T at runtime so body() can decode List<T>.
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
        return client.get(url) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    suspend fun findScreenByDevice(deviceId: String): ScreenRow? =
        select<ScreenRow>("screens", filter = "device_id=eq.$deviceId").firstOrNull()

    suspend fun insertScreen(deviceId: String, pairingCode: String): ScreenRow? =
        client.post(rest("screens")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            // Without return=representation PostgREST answers the insert with an empty body, so
            // decoding the created row as a list would fail.
            header("Prefer", "return=representation")
            contentType(ContentType.Application.Json)
            // The row is sent inside a one-element array, so the reply is also an array;
            // firstOrNull yields null if it comes back empty.
            setBody(listOf(mapOf(
                "device_id" to deviceId,
                "pairing_code" to pairingCode,
                "status" to "unpaired",
            )))
        }.body<List<ScreenRow>>().firstOrNull()

}
