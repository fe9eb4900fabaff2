package com.lanvovia.player.ui

/**
 * Identifies what a reply is addressed to: either an alert or a playlist,
 * each referenced by its id.
 */
internal sealed class ReplyTarget {
    /**
     * Sealed, so a when over a reply target must handle both Alert and Playlist.
     */
    data class Alert(val alertId: String) : ReplyTarget()
    data class Playlist(val playlistId: String) : ReplyTarget()
}
