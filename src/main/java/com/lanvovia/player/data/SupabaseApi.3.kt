package com.lanvovia.player.data

import com.lanvovia.player.data.model.CreationDoc
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.data.model.PlaylistMeta
import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header

/**
 * Supabase REST client: suspend calls that fetch playlist items, creations,
 * playlist metadata and storage downloads.
 */
class SupabaseApi(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val client: HttpClient,
) {
    suspend fun playlistItems(playlistIds: List<String>): List<PlaylistItemRow> {
        // An empty list returns without a request, so no empty "in.()" filter is ever sent.
        if (playlistIds.isEmpty()) return emptyList()
        // Ids are placed into the filter as given, so each must not contain commas or parentheses.
        val inList = playlistIds.joinToString(",")
        // Rows from all requested playlists come back in one list, ordered by position only, and
        // each row carries its media asset embedded under "asset".
        val url = rest("playlist_items") +
            "?select=id,playlist_id,position,duration_seconds,start_seconds,end_seconds,pdf_page,muted,creation_id,asset:media_assets(id,name,storage_path,source_url,mime_type,kind)" +
            "&playlist_id=in.($inList)&order=position.asc"
        return client.get(url) {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

    suspend fun creations(ids: List<String>): List<CreationDoc> {
        if (ids.isEmpty()) return emptyList()
        val inList = ids.joinToString(",")
        return client.get(rest("creations") + "?select=*&id=in.($inList)") {
            header("apikey", anonKey)
            header("Authorization", "Bearer $anonKey")
        }.body()
    }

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
        // Any failure is logged with the path and yields null instead of throwing.
        return runCatching {
            client.get(url) {
                header("apikey", anonKey)
                header("Authorization", "Bearer $anonKey")
            }.body<ByteArray>()
        }.onFailure { DiagnosticLog.w("supabase", "storage download failed: $path", it) }.getOrNull()
    }

}
