/*
 * Prepares image items for native display, returning null for other kinds or when no local file,
 * storage proxy or source URL resolves.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode

class ImageRenderer : ContentRenderer {
    override val mode: RenderMode = RenderMode.NATIVE_IMAGE

    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind != AssetKind.IMAGE) return null
        val uri = item.mediaUriOrProxy(apiBase) ?: return null
        // Seconds become milliseconds with a floor of one second: 0 or a negative value gives
        // 1,000 ms, and 8 gives 8,000.
        return PreparedContent(
            item = item,
            mode = RenderMode.NATIVE_IMAGE,
            mediaUri = uri,
            durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
        )
    }
}
