package com.lanvovia.player.data

import kotlinx.serialization.Serializable

object SupabaseApi {

    @Serializable
    data class RssItemDto(val title: String)

    /**
     * Absent fields take their defaults, so an error-only reply still decodes.
     */
    @Serializable
    data class RssResponse(
        val items: List<RssItemDto> = emptyList(),
        val error: String? = null
    )

    // Weather payload; only the "current" block is read.
    @Serializable
    private data class OpenMeteoResponse(
        val current: OpenMeteoCurrent? = null
    )

}
