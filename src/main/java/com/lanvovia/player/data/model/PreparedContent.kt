package com.lanvovia.player.data.model

/** Contenido ya resuelto, listo para renderizar. */
data class PreparedContent(
    val item: PlaybackItem,
    val mode: RenderMode,
    /** Ruta o URL del medio. */
    val mediaUri: String? = null,
    /** URL web cruda. */
    val webUrl: String? = null,
    /** Si es vídeo de YouTube, el id. */
    val youtubeVideoId: String? = null,
    val durationMs: Long,
    val pdfPage: Int = 1,
    val videoStartSec: Int? = null,
    val videoEndSec: Int? = null,
    val muted: Boolean = false,
)
