/*
 * Holds one serializable news post row; image_url may be absent, and pinned defaults to false.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsPostRow(
    val id: String,
    val title: String,
    val body: String,
    @SerialName("image_url") val imageUrl: String? = null,
    val pinned: Boolean = false,
)
