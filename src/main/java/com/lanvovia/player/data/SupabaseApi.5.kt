package com.lanvovia.player.data

import com.lanvovia.player.data.model.ProfileRow
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

class SupabaseApi(
    private val anonKey: String,
    private val client: HttpClient,
) {
    /** Marks a screen message as read; failures are only logged. */
    suspend fun markMessageRead(id: String) {
        runCatching {
            // The id is URL-encoded so reserved characters cannot alter the eq filter.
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
        val resp = client.post(rest("screen_messages")) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
            // return=minimal means no row is sent back, so a success is judged from the status
            // alone.
            header("Prefer", "return=minimal")
            contentType(ContentType.Application.Json)
            // The row goes inside a one-element list, which PostgREST accepts as an insert of
            // those rows.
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
            // The server's error text is logged to show why the insert was rejected.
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
        return runCatching {
            // PostgREST answers a filtered select with a JSON array, so the body is read as a list
            // and firstOrNull turns zero matches into null. Network, HTTP and decoding errors all
            // end up as null through runCatching too.
            client.get(rest("profiles") + "?select=display_name,brand_logo_path&user_id=eq.${userId.encodeURLParameter()}") {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<ProfileRow>>().firstOrNull()
        }.getOrNull()
    }
}
