package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mensaje de alerta con fechas de inicio y caducidad y, opcionalmente,
 * confirmación de lectura o posibilidad de respuesta.
 *
 * @property color Color en formato HEX (por defecto "#dc2626").
 * @property startsAt Fecha desde la que el mensaje es visible.
 * @property expiresAt Fecha hasta la que el mensaje es visible (caducidad).
 * @property requiresReadConfirmation Si true, se requiere confirmación de lectura.
 * @property allowsReply Si true, se permite responder al mensaje.
 */
@Serializable
data class AlertRow(
    val id: String,
    val message: String,
    val color: String = "#dc2626",
    @SerialName("starts_at") val startsAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("requires_read_confirmation") val requiresReadConfirmation: Boolean = false,
    @SerialName("allows_reply") val allowsReply: Boolean = false,
)
