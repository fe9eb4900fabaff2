package com.lanvovia.player.data

import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

// This file shows part 4 of 9 of the SupabaseApi class. This part holds the
// suspending calls that download media through the API proxy, read the public
// RSS feed, and fetch the pending admin message for a screen. The class uses
// these members from other parts:
//   private fun rest(path: String): String
//   class RssItemDto
//   class RssResponse
class SupabaseApi(
    private val anonKey: String,
    private val client: HttpClient,
) {

    /**
     * Returns null instead of throwing; failures are logged with the path.
     */
    suspend fun downloadViaApiProxy(apiBase: String, path: String): ByteArray? =
        runCatching {
            client.get(MediaUrls.storageProxyUrl(apiBase, path)).body<ByteArray>()
        }.onFailure {
            DiagnosticLog.w("supabase", "proxy download failed: $path", it)
        }.getOrNull()

    suspend fun fetchRss(apiBase: String, feedUrl: String): List<String> {
        // Any failure, including an unparseable body, yields an empty list without logging.
        return runCatching {
            // Trimming stops a trailing slash from doubling the separator.
            val response = client.get("${apiBase.trimEnd('/')}/api/public/rss") {
                parameter("url", feedUrl)
                parameter("limit", 10)
            }.body<RssResponse>()
            response.items.map { it.title }
        }.getOrDefault(emptyList())
    }

    suspend fun fetchPendingAdminMessage(screenId: String): ScreenMessageRow? {
        return runCatching {
            // Ascending created_at with limit 1 returns the oldest unread outgoing message; null
            // when none is pending or the request fails.
            val url = rest("screen_messages") +
                "?select=id,body,direction,status" +
                "&screen_id=eq.$screenId" +
                "&direction=eq.outgoing" +
                "&status=eq.unread" +
                "&order=created_at.asc" +
                "&limit=1"
            client.get(url) {
                // Supabase REST expects the anon key both as apikey and as a bearer token.
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<ScreenMessageRow>>().firstOrNull()
        }.onFailure { DiagnosticLog.w("supabase", "fetch pending message failed", it) }
            .getOrNull()
    }
}
