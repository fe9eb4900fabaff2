/*
 * Forwards player events to the playlist engine: reaching the ended state reports the video as
 * finished, and each playback error reports its message, or "video error" when the message is
 * null.
 */
package com.lanvovia.player.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.lanvovia.player.playback.PlaylistEngine

class VideoSurfaceListener(
    private val playlistEngine: PlaylistEngine,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) playlistEngine.onVideoEnded()
    }

    override fun onPlayerError(error: PlaybackException) {
        playlistEngine.onVideoError(error.message ?: "video error")
    }
}
