/*
 * Kotlinx-serializable photo record whose snake_case JSON keys map to camelCase properties.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id and sourceUrl; caption and storagePath become null when absent.
 */
@Serializable
data class CenterPhotoRow(
    val id: String,
    val caption: String? = null,
    @SerialName("source_url") val sourceUrl: String,
    @SerialName("storage_path") val storagePath: String? = null
)
