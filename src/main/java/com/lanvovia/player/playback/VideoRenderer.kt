/*
 * Turns video and audio items into native-video content that carries the media URI, trim points
 * and mute flag; any other kind, or an item whose mediaUriOrProxy returns null, yields null.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode

class VideoRenderer : ContentRenderer {
    override val mode = RenderMode.NATIVE_VIDEO
    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind != AssetKind.VIDEO && item.kind != AssetKind.AUDIO) return null
        val uri = item.mediaUriOrProxy(apiBase) ?: return null
        // A stored duration below one second is raised to one, so 0 gives 1000 ms and 30 gives
        // 30000 ms.
        return PreparedContent(
            item = item,
            mode = RenderMode.NATIVE_VIDEO,
            mediaUri = uri,
            durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
            videoStartSec = item.row.startSeconds,
            videoEndSec = item.row.endSeconds,
            muted = item.row.muted,
        )
    }
}
