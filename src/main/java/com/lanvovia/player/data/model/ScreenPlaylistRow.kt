package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Asignación de una playlist a una pantalla.
// position: orden de la playlist dentro de la pantalla.
@Serializable
data class ScreenPlaylistRow(
    @SerialName("screen_id") val screenId: String,
    @SerialName("playlist_id") val playlistId: String,
    val position: Int = 0,
)
