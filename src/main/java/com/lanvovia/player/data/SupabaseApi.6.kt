package com.lanvovia.player.data

import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.data.model.PlaylistLiteRow
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.encodeURLParameter

class SupabaseApi(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val client: HttpClient,
) {
    private fun rest(path: String) = "$supabaseUrl/rest/v1/$path"

    /**
     * Pinned posts come first, then newest first, at most 10.
     */
    suspend fun fetchPublishedNews(ownerId: String): List<NewsPostRow> {
        // Any failure, from the network or from decoding, becomes an empty list, so callers cannot
        // tell "no posts" from "request failed".
        return runCatching {
            // ownerId is URL-encoded so characters like '&' or ',' cannot change the PostgREST
            // filter.
            client.get(
                rest("news_posts") +
                    "?select=id,title,body,image_url,pinned&" +
                    "owner_id=eq.${ownerId.encodeURLParameter()}&published=eq.true&" +
                    "order=pinned.desc&order=created_at.desc&limit=10",
            ) {
                // Supabase needs the anon key both as apikey and as the bearer token.
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<List<NewsPostRow>>()
        }.onFailure { DiagnosticLog.w("supabase", "fetch news failed", it) }
            .getOrDefault(emptyList())
    }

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
     * Unlike the other fetches, a failure here returns an empty list without logging.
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
}
