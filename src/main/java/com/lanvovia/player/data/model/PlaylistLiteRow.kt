/*
 * Serializable playlist row; description defaults to null when absent from the input.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistLiteRow(
    val id: String,
    val name: String,
    val description: String? = null,
)
