/*
 * Renders a Coil AsyncImage and keeps a failure flag for each URL; the onError callback sets that
 * flag, which recomposes the call into an early return so the image slot stays empty.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** Coil image that draws nothing when the URL is missing or fails to load. */
@Composable
fun SafeAsyncImage(url: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    if (url.isNullOrBlank()) return
    // Keyed on url, so a new URL resets failed to false and gets its own load attempt.
    var failed by remember(url) { mutableStateOf(false) }
    if (failed) return
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        onError = { failed = true },
    )
}
