/*
 * Turns a playback item whose asset is a YouTube, Vimeo or web link into PreparedContent for
 * WEB_FALLBACK mode, or null when it cannot be shown. Each branch first derives its target (a
 * YouTube video id, a Vimeo embed URL or a resolved source URL), then drops assets whose storage
 * path isLegacyStoragePath flags, then builds the content. YouTube content carries only the id and
 * start offset, while Vimeo and web content carry a ready URL.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.isLegacyStoragePath

/**
 * Prepara items de YouTube, Vimeo y URLs "web" para mostrarse en modo WEB_FALLBACK.
 * Devuelve null si el activo no tiene una URL válida o usa una ruta de almacenamiento antigua.
 */
class WebContentRenderer : ContentRenderer {
    override val mode: RenderMode = RenderMode.WEB_FALLBACK

    /**
     * An item without an asset, or of any other kind, yields null.
     */
    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        val asset = item.row.asset ?: return null
        return when (item.kind) {
            AssetKind.YOUTUBE -> {
                val videoId = YoutubeEmbed.extractVideoId(asset.sourceUrl) ?: return null
                if (isLegacyStoragePath(asset.storagePath)) return null
                // Duration is floored at one second, so 0 or negative seconds becomes 1000 ms, and
                // 15 becomes 15000 ms.
                PreparedContent(
                    item = item,
                    mode = RenderMode.WEB_FALLBACK,
                    youtubeVideoId = videoId,
                    durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
                    videoStartSec = item.row.startSeconds,
                    muted = item.row.muted,
                )
            }
            AssetKind.VIMEO -> {
                // The muted flag is written into the Vimeo URL itself, and is also passed on to
                // the content.
                val embedUrl = buildVimeoEmbed(asset.sourceUrl, item.row.muted) ?: return null
                if (isLegacyStoragePath(asset.storagePath)) return null
                PreparedContent(
                    item = item,
                    mode = RenderMode.WEB_FALLBACK,
                    webUrl = embedUrl,
                    durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
                    muted = item.row.muted,
                )
            }
            AssetKind.WEB -> {
                // A null from resolveSourceUrl drops the item; web content carries no muted flag.
                val url = MediaUrls.resolveSourceUrl(apiBase, asset.sourceUrl) ?: return null
                if (isLegacyStoragePath(asset.storagePath)) return null
                PreparedContent(
                    item = item,
                    mode = RenderMode.WEB_FALLBACK,
                    webUrl = url,
                    durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
                )
            }
            else -> null
        }
    }

    private fun buildVimeoEmbed(raw: String?, muted: Boolean): String? {
        if (raw.isNullOrBlank()) return null
        val match = Regex("""vimeo\.com/(?:video/)?(\d+)""").find(raw) ?: return null
        val id = match.groupValues[1]
        // muted=true yields muted=1&background=1, and false yields 0 for both.
        return "https://player.vimeo.com/video/$id?autoplay=1&muted=${if (muted) 1 else 0}&loop=1&background=${if (muted) 1 else 0}"
    }
}
