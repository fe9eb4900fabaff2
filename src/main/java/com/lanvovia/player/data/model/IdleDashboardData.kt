package com.lanvovia.player.data.model

/** Data for the Idle Dashboard widgets. */
data class IdleDashboardData(
    // Marca: nombre + logo; null hasta que se conozcan.
    val brandName: String? = null,
    val brandLogoUrl: String? = null,
    val news: List<NewsPostRow> = emptyList(),
    val photos: List<CenterPhotoRow> = emptyList(),
    val library: List<PlaylistLiteRow> = emptyList(),
    val weather: WeatherData? = null,
)
