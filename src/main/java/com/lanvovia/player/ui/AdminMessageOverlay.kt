/*
 * Covers the screen with a dark backdrop and a centred card showing a label, the admin's text and
 * a close button. It holds no state: the caller shows it and removes it in onDismiss.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The admin's message over everything else until it is dismissed. */
@Composable
fun AdminMessageOverlay(text: String, onDismiss: () -> Unit) {
    // Fills the whole screen at 80% black, dimming whatever is drawn behind it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 640 dp and shrinks on narrower screens; the items are centred across
        // it.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .background(Color(0xFF1E293B), RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Mensaje del administrador", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            Text(text, color = Color.White, fontSize = 28.sp, modifier = Modifier.padding(vertical = 24.dp))
            // A 999 dp corner radius is larger than half the button's height, so both ends come
            // out fully round.
            Button(onClick = onDismiss, shape = RoundedCornerShape(999.dp)) { Text("Cerrar") }
        }
    }
}
