package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fila de perfil con los datos de branding. */
@Serializable
data class ProfileRow(
    @SerialName("display_name") val displayName: String? = null,
    /** Ruta del logo de marca. */
    @SerialName("brand_logo_path") val brandLogoPath: String? = null,
)
