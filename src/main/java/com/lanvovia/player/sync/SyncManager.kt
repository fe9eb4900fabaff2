/*
 * SyncManager keeps one PlayerSnapshot in a StateFlow, and every step replaces it with a modified
 * copy for observers to collect. bind must run first, because registerOrLoad and syncAll return
 * early while no client exists. syncAll sends a heartbeat and refreshes the screen row. It then
 * picks the active playlists, where a manual override wins over schedules and defaults.
 * loadPlaylistItems builds the ordered items, and prefetchAssets fills the cache and attaches
 * local file paths.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.domain.ScheduleResolver
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generatePairingCode
import com.lanvovia.player.util.isLegacyStoragePath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pulls the screen, schedules and playlists, prefetches assets
 * and decides which playlist should play.
 */
class SyncManager(private val cache: CacheManager) {
    private val _state = MutableStateFlow(PlayerSnapshot())
    val state: StateFlow<PlayerSnapshot> = _state.asStateFlow()
    private var api: SupabaseApi? = null
    private var config: PlayerConfig? = null
    // Manual override. While set, only this playlist plays.
    private var manualPlaylistId: String? = null

    fun playManualPlaylist(playlistId: String) { manualPlaylistId = playlistId }
    fun clearManualPlaylist() { manualPlaylistId = null }

    /**
     * Rebinding replaces both the config and the client, so later calls use the new settings.
     */
    fun bind(config: PlayerConfig) { this.config = config; api = SupabaseApi(config.supabaseUrl, config.supabaseKey) }

    /**
     * A failed lookup returns null before any insert, so a lookup error never creates a new screen
     * row. Only a lookup that returns null leads to the insert attempts. Insert errors are
     * swallowed, and the result is null after five failures.
     */
    suspend fun registerOrLoad(deviceId: String): ScreenRow? {
        val client = api ?: return null
        runCatching { client.findScreenByDevice(deviceId) }
            .getOrElse { DiagnosticLog.w("sync", "screen lookup failed", it); return null }?.let { return it }
        // Try up to five fresh pairing codes until an insert succeeds.
        repeat(5) {
            runCatching { client.insertScreen(deviceId, generatePairingCode()) }.getOrNull()?.let { return it }
        }
        return null
    }

    /** Full sync cycle: screen row, schedules, playlist selection, items and prefetch. */
    suspend fun syncAll(screenId: String, deviceId: String) {
        // Calling this before bind does nothing.
        val client = api ?: return; val cfg = config ?: return
        _state.value = _state.value.copy(error = null)

        // Heartbeat + refresh the screen row.
        client.heartbeat(deviceId)
        // Unlike registerOrLoad, these calls are not wrapped in runCatching, so an exception ends
        // the cycle and reaches the caller.
        client.findScreenByDevice(deviceId)?.let { updateScreen(it) }

        // Defaults fallback and schedules for time-based selection.
        val defaults = client.defaultPlaylists(screenId).sortedBy { it.position }.map { it.playlistId }
        val schedules = client.schedules(screenId).filter { it.isActive }
        val alerts = client.alerts(screenId)

        // With an override set, the active list is just that one id, and schedules and defaults
        // are ignored.
        val active = manualPlaylistId?.let { listOf(it) }
            ?: ScheduleResolver.activePlaylistIds(schedules, defaults, false)
        _state.value = _state.value.copy(
            defaultPlaylistIds = defaults,
            activePlaylistIds = active,
            manualPlaylistId = manualPlaylistId,
            alerts = alerts
        )

        loadPlaylistItems(active, cfg, screenId)
    }

    private suspend fun loadPlaylistItems(playlistIds: List<String>, cfg: PlayerConfig, screenId: String) {
        val client = api ?: return
        // With no active playlists, the items and metadata are cleared instead of querying with an
        // empty id list.
        if (playlistIds.isEmpty()) {
            _state.value = _state.value.copy(items = emptyList(), playlistMeta = emptyMap(), downloading = false)
            return
        }
        val metas = client.playlistMeta(playlistIds).associateBy { it.id }
        _state.value = _state.value.copy(playlistMeta = metas)

        // Rows are ordered by their playlist's index in the active list, then by position. For
        // active [B, A], every B row comes before every A row.
        val rows = client.playlistItems(playlistIds)
            .sortedWith(compareBy({ playlistIds.indexOf(it.playlistId) }, { it.position }))

        // Each creation is fetched once, even when several rows share it.
        val creationIds = rows.mapNotNull { it.creationId }.distinct()
        val creations = client.creations(creationIds).associateBy { it.id }
        // Rows with a creationId become CREATION items. The creation is null when the fetch did
        // not return it.
        val built = rows.map { row ->
            if (row.creationId != null) PlaybackItem(row, creations[row.creationId], kind = AssetKind.CREATION)
            else PlaybackItem(row, kind = AssetKind.from(row.asset?.kind))
        }

        val previous = _state.value.items
        // This compares the sequence of row ids. An empty previous list always counts as changed,
        // so the first sync shows progress.
        val changed = previous.map { it.row.id } != built.map { it.row.id } || previous.isEmpty()
        if (changed) {
            // Playlist changed: show progress while prefetching.
            _state.value = _state.value.copy(items = built, downloading = true, downloadProgress = 0 to 0)
            prefetchAssets(built, cfg, background = false)
        } else {
            // Unchanged playlist: prefetch in the background.
            prefetchAssets(built, cfg, background = true)
        }
    }

    private suspend fun prefetchAssets(items: List<PlaybackItem>, cfg: PlayerConfig, background: Boolean) {
        val client = api ?: return
        // Assets with a blank or legacy path are skipped. Duplicate paths collapse into one, so
        // total counts unique files.
        val downloadable = items.mapNotNull { it.row.asset }
            .filter { !it.storagePath.isNullOrBlank() && !isLegacyStoragePath(it.storagePath) }
            .distinctBy { it.storagePath }
        val total = downloadable.size
        val localPaths = mutableMapOf<String, String>()
        downloadable.forEachIndexed { idx, asset ->
            val p = asset.storagePath!!
            // A cache hit skips the download entirely.
            var local = cache.getCachedPath(p)
            if (local == null) {
                // Fall back to direct storage only when the API proxy returns nothing.
                val bytes = client.downloadViaApiProxy(cfg.apiBase, p) ?: client.downloadStorage(p)
                // An empty byte array counts as a failure, like null.
                if (bytes != null && bytes.isNotEmpty()) {
                    local = cache.write(p, bytes)
                } else {
                    DiagnosticLog.w("sync", "Download failed: $p (${bytes?.size ?: 0} bytes)")
                }
            }
            local?.let { localPaths[p] = it }
            // Three assets report 1 to 3, 2 to 3 and 3 to 3. Background runs report nothing per
            // file.
            if (!background) _state.value = _state.value.copy(downloadProgress = (idx + 1) to total)
        }
        // Items whose download failed look up the cache again and otherwise get null. Items
        // without an asset always get null.
        val withLocal = items.map { it.copy(localFilePath = it.row.asset?.storagePath?.let { path -> localPaths[path] ?: cache.getCachedPath(path) }) }
        // In background mode, this is the only point where the items are replaced.
        _state.value = _state.value.copy(items = withLocal, downloading = false, downloadProgress = total to total)
    }

    fun updateScreen(screen: ScreenRow) {
        // The pairing code is copied from the screen row, so the two stay in step.
        _state.value = _state.value.copy(screen = screen, pairingCode = screen.pairingCode)
    }

    fun setError(msg: String?) { _state.value = _state.value.copy(error = msg) }
}
