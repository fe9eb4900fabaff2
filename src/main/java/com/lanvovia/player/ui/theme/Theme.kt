/*
 * Wraps Compose content in Material 3 with one fixed dark color scheme, which descendants read
 * through MaterialTheme.
 */
package com.lanvovia.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val scheme = darkColorScheme(
    primary = Color(0xFF2563EB),
    background = Color.Black,
    surface = Color(0xFF111111)
)

@Composable
fun GvtTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
