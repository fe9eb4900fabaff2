/*
 * Holds one playlist entry decoded with kotlinx.serialization, where @SerialName maps snake_case
 * keys such as playlist_id and duration_seconds onto camelCase properties.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and playlist_id are required, and an omitted key takes its default, so a row with just
 * those two decodes as position 0, 10 seconds, unmuted and with no asset.
 */
@Serializable
data class PlaylistItemRow(
    val id: String,
    @SerialName("playlist_id") val playlistId: String,
    val position: Int = 0,
    @SerialName("duration_seconds") val durationSeconds: Int = 10,
    @SerialName("start_seconds") val startSeconds: Int? = null,
    @SerialName("end_seconds") val endSeconds: Int? = null,
    @SerialName("pdf_page") val pdfPage: Int? = null,
    val muted: Boolean = false,
    @SerialName("creation_id") val creationId: String? = null,
    val asset: MediaAsset? = null,
)
