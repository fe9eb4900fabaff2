package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Documento de una creación: dimensiones, fondo y widgets.
 *
 * `widgets` se conserva crudo (lista de [kotlinx.serialization.json.JsonElement]); cada widget
 * se interpreta por separado.
 */
@Serializable
data class CreationDoc(
    val id: String,
    val name: String,
    val width: Int = 1920,
    val height: Int = 1080,
    val background: CreationBackground,
    val widgets: List<JsonElement> = emptyList(),
)
