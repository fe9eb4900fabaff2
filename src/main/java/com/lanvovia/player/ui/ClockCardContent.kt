/*
 * Emits three white texts into the caller's column, stacked top to bottom: a faint label, the
 * large time and a dimmer date.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ClockCardContent(
  timeStr: String,
  dateStr: String
) {
    Text(
        "HORA",
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 12.sp
    )
    // Monospace gives every digit the same width, so the time does not shift sideways as it
    // changes.
    Text(
        timeStr,
        color = Color.White,
        fontSize = 56.sp,
        fontFamily = FontFamily.Monospace
    )
    Text(
        dateStr,
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 14.sp
    )
}
