package com.lanvovia.player.playback

import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent

/** Estado observable del motor secuencial. */
data class PlaybackState(
    val items: List<PlaybackItem> = emptyList(),
    val index: Int = 0,
    val prepared: PreparedContent? = null,
    val isIdle: Boolean = true,
    val cycleNumber: Int = 1,
    val error: String? = null,
)
