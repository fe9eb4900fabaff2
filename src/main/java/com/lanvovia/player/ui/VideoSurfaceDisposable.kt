/*
 * When the owning Compose effect is disposed, it detaches the listener, then releases the player.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoSurfaceDisposable(
    private val player: ExoPlayer,
    private val listener: VideoSurfaceListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
