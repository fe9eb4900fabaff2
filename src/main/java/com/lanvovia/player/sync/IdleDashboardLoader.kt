/*
 * Holds idle-screen dashboard data (brand, news, center photos, library playlists, weather)
 * fetched through SupabaseApi and exposes it as a StateFlow. Callers bind the client, owner and
 * base first; start then loads once and reloads on a fixed interval until stop or scope
 * cancellation, and refresh runs one extra load. A load replaces the whole value only if every
 * fetch succeeds, with media URLs rewritten against the bound base.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IdleDashboardLoader {
    private val _data = MutableStateFlow(IdleDashboardData())
    val data: StateFlow<IdleDashboardData> = _data.asStateFlow()

    private var api: SupabaseApi? = null
    private var ownerId: String? = null
    private var apiBase: String = ""
    private var loadJob: Job? = null

    fun bind(api: SupabaseApi, ownerId: String?, apiBase: String) {
        this.api = api
        this.ownerId = ownerId
        this.apiBase = apiBase
    }

    fun start(scope: CoroutineScope) {
        // Cancelling first keeps repeated start calls from running two loops; a null or blank
        // owner clears the dashboard and starts no loop.
        loadJob?.cancel()
        if (ownerId.isNullOrBlank()) {
            _data.value = IdleDashboardData()
            return
        }
        loadJob = scope.launch {
            load()
            // A cancelled delay throws, which also ends the loop.
            while (isActive) {
                delay(REFRESH_INTERVAL_MS)
                load()
            }
        }
    }

    fun stop() {
        loadJob?.cancel()
        loadJob = null
    }

    suspend fun refresh() {
        load()
    }

    // Failures are logged and leave the previous dashboard data in place.
    private suspend fun load() {
        // Before bind there is no client or owner, so load returns without touching the current
        // value.
        val client = api ?: return
        val owner = ownerId ?: return
        val base = apiBase
        try {
            val profile = client.fetchProfile(owner)
            val news = client.fetchPublishedNews(owner).map { item ->
                resolveNews(item, base)
            }
            val photos = client.fetchCenterPhotos(owner).mapNotNull { item ->
                resolvePhoto(item, base)
            }
            val libraryPlaylists = client.fetchLibraryPlaylists(owner)
            val weather = client.fetchWeather()
            _data.value = IdleDashboardData(
                brandName = profile?.displayName,
                brandLogoUrl = client.resolveBrandLogoUrl(profile?.brandLogoPath),
                news = news,
                photos = photos,
                library = libraryPlaylists,
                weather = weather,
            )
            DiagnosticLog.i(
                "idle",
                "loaded news=${news.size} photos=${photos.size} weather=${weather != null}",
            )
        } catch (t: Throwable) {
            DiagnosticLog.w("idle", "dashboard load failed", t)
        }
    }

    private fun resolveNews(item: NewsPostRow, base: String): NewsPostRow {
        // A null imageUrl stays null, and a URL the resolver rejects is kept unchanged.
        val mediaUrl = item.imageUrl?.let { MediaUrls.resolveSourceUrl(base, it) ?: it }
        // The original row is returned when nothing changed, so no copy is made.
        return if (mediaUrl == item.imageUrl) item else item.copy(imageUrl = mediaUrl)
    }

    private fun resolvePhoto(item: CenterPhotoRow, base: String): CenterPhotoRow? {
        val url = when {
            // A non-blank storagePath wins over sourceUrl; a blank result drops the photo through
            // mapNotNull.
            !item.storagePath.isNullOrBlank() -> MediaUrls.storageProxyUrl(base, item.storagePath)
            else -> MediaUrls.resolveSourceUrl(base, item.sourceUrl) ?: item.sourceUrl
        }
        if (url.isBlank()) return null
        return item.copy(sourceUrl = url)
    }

    companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms, five minutes between reloads.
         */
        private const val REFRESH_INTERVAL_MS = 5 * 60_000L
    }
}
