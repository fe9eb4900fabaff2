package com.lanvovia.player.playback

import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode

/** Contrato de un renderer. Prepara un PreparedContent para un item. */
interface ContentRenderer {
    /**
     * The registry tries renderers in its own fixed order, not by this mode.
     */
    val mode: RenderMode

    /** Devuelve null si este renderer no puede preparar el item. */
    suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent?
}
