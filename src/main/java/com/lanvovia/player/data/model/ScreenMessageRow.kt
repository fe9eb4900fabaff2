package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable

// Mensaje de una pantalla.
//   - direction: por defecto incoming.
//   - status: por defecto unread.
@Serializable
data class ScreenMessageRow(
    val id: String,
    val body: String,
    val direction: String = "incoming",
    val status: String = "unread",
)
