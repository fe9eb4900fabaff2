package com.lanvovia.player.playback

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.isLegacyStoragePath

/**
 * PDFs: con copia local se pinta de forma nativa la página indicada; si no, se cae al
 * fallback web a través del proxy de storage.
 */
class PdfImageRenderer : ContentRenderer {
    override val mode: RenderMode = RenderMode.NATIVE_PDF

    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind != AssetKind.PDF) return null

        // Con copia local, render nativo de la página configurada.
        val local = item.localFilePath
        if (local != null) {
            // pdfPage is the page number: a null, zero or negative page becomes page 1.
            return PreparedContent(
                item = item,
                mode = RenderMode.NATIVE_PDF,
                mediaUri = MediaUrls.fileUri(local),
                durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
                pdfPage = (item.row.pdfPage ?: 1).coerceAtLeast(1),
            )
        }

        // Sin copia local: fallback web vía proxy de storage.
        val asset = item.row.asset ?: return null
        // Unlike mediaUriOrProxy, there is no sourceUrl fallback here, so a missing or legacy
        // storage path returns null.
        val sp = asset.storagePath ?: return null
        if (isLegacyStoragePath(sp)) return null
        // The fallback sets webUrl, not mediaUri.
        return PreparedContent(
            item = item,
            mode = RenderMode.WEB_FALLBACK,
            webUrl = MediaUrls.storageProxyUrl(apiBase, sp),
            durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
        )
    }
}
