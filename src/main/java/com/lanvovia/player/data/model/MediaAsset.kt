/*
 * Holds one media asset read from or written as JSON, with three snake_case keys mapped onto
 * Kotlin properties.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing storage_path or source_url decodes as null.
 */
@Serializable
data class MediaAsset(
    val id: String,
    val name: String,
    @SerialName("storage_path") val storagePath: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    @SerialName("mime_type") val mimeType: String = "",
    val kind: String,
)
