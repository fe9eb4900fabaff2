package com.lanvovia.player.sync

import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PlaylistMeta
import com.lanvovia.player.data.model.ScreenRow

/**
 * Estado visible del reproductor (Compose).
 */
data class PlayerSnapshot(
    val screen: ScreenRow? = null,
    val pairingCode: String? = null,
    val error: String? = null,
    val defaultPlaylistIds: List<String> = emptyList(),
    val activePlaylistIds: List<String> = emptyList(),
    val manualPlaylistId: String? = null,
    val items: List<PlaybackItem> = emptyList(),
    val alerts: List<AlertRow> = emptyList(),
    val playlistMeta: Map<String, PlaylistMeta> = emptyMap(),
    val downloading: Boolean = false,
    val downloadProgress: Pair<Int, Int> = 0 to 0,
)
