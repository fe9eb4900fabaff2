/*
 * Serializable playlist metadata; both flags map to snake_case keys and default to false when
 * missing.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistMeta(
    val id: String,
    val name: String,
    @SerialName("requires_read_confirmation") val requiresReadConfirmation: Boolean = false,
    @SerialName("allows_reply") val allowsReply: Boolean = false,
)
