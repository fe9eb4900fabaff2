package com.lanvovia.player.data.model

/**
 * Playback record used by the player: a playlist row together with its resolved creation
 * and/or local file path; [kind] tells what sort of asset it is.
 */
data class PlaybackItem(
    val row: PlaylistItemRow,
    val creation: CreationDoc? = null,
    val localFilePath: String? = null,
    val kind: AssetKind,
)
