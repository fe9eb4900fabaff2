package com.lanvovia.player.playback

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.isLegacyStoragePath

/** Contrato de un renderer. Prepara un PreparedContent para un item. */
interface ContentRenderer {
    /**
     * The registry tries renderers in its own fixed order, not by this mode.
     */
    val mode: RenderMode

    /** Devuelve null si este renderer no puede preparar el item. */
    suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent?
}

internal fun PlaybackItem.mediaUriOrProxy(apiBase: String): String? {
    // A local copy always wins over any network URL.
    localFilePath?.let { return MediaUrls.fileUri(it) }
    val asset = row.asset ?: return null
    val sp = asset.storagePath
    // A blank or legacy storage path skips the proxy and falls back to the source URL.
    if (!sp.isNullOrBlank() && !isLegacyStoragePath(sp)) {
        return MediaUrls.storageProxyUrl(apiBase, sp)
    }
    return MediaUrls.resolveSourceUrl(apiBase, asset.sourceUrl)
}
