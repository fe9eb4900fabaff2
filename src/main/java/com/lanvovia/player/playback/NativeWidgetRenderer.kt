/*
 * Prepares creation items that carry creation data as native content with no media URI; any other
 * kind, or an item whose creation is null, yields null.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode

class NativeWidgetRenderer : ContentRenderer {
    override val mode: RenderMode = RenderMode.NATIVE_CREATION

    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind != AssetKind.CREATION || item.creation == null) return null
        // Duration floors at one second, so 0 becomes 1,000 ms.
        return PreparedContent(
            item = item,
            mode = RenderMode.NATIVE_CREATION,
            durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L,
        )
    }
}
