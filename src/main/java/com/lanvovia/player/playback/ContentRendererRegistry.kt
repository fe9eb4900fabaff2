/*
 * Tries each renderer in a fixed order and returns the first prepared content; when all of them
 * return null, it logs the item id and kind and returns a one-second SKIP entry instead.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.DiagnosticLog

/**
 * Orquesta los renderers en orden; si ninguno puede preparar el item devolvemos SKIP.
 */
class ContentRendererRegistry(
    private val video: VideoRenderer = VideoRenderer(),
    private val image: ImageRenderer = ImageRenderer(),
    private val pdf: PdfImageRenderer = PdfImageRenderer(),
    private val creation: NativeWidgetRenderer = NativeWidgetRenderer(),
    private val web: WebContentRenderer = WebContentRenderer(),
) {
    /**
     * Order decides which renderer wins when several could accept the same item.
     */
    private val all: List<ContentRenderer> = listOf(video, image, pdf, creation, web)

    suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent {
        for (r in all) {
            r.prepare(item, apiBase)?.let { return it }
        }
        DiagnosticLog.w("renderer", "Unplayable item ${item.row.id} kind=${item.kind}")
        // This never returns null, so callers always get something to advance past.
        return PreparedContent(
            item = item,
            mode = RenderMode.SKIP,
            durationMs = 1_000L,
        )
    }
}
