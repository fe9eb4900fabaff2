package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Programación de una playlist en una pantalla: día de la semana (domingo = 0, null = todos),
 * rango de fechas "yyyy-MM-dd" opcional, franja horaria "HH:mm[:ss]" y prioridad.
 */
@Serializable
data class ScheduleRow(
    val id: String,
    @SerialName("screen_id") val screenId: String,
    @SerialName("playlist_id") val playlistId: String,
    @SerialName("day_of_week") val dayOfWeek: Int? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("start_time") val startTime: String = "00:00",
    @SerialName("end_time") val endTime: String = "23:59",
    val priority: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
)
