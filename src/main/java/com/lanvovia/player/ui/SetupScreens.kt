/*
 * Three full-screen Compose views share one layout: a black Column that fills the screen and
 * centers its children both ways. Each view is a stateless function of its parameters, so the
 * caller decides which one to show. The pairing view shows the code large between fixed captions,
 * while the error and loading views show a single message.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Muestra el código de emparejamiento que se introduce en el panel de control. */
@Composable
fun PairingScreen(code: String, screenName: String?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "GVT Cartelería",
            color = Color.Gray,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(48.dp))
        Text(
            text = "Código de emparejamiento",
            color = Color.Gray,
            fontSize = 14.sp
        )
        // Monospace with 8.sp letter spacing gives every character of the code an equal-width
        // cell, which keeps similar glyphs apart when read from a distance.
        Text(
            text = code,
            color = Color.White,
            fontSize = 96.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 8.sp
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Introduce este código en el panel de control.",
            color = Color.Gray,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 32.dp)
        )
        // isNullOrBlank lets screenName smart-cast to String inside the block. For null, "" or "
        // ", both the spacer and the text are skipped, so the gap before the footer drops from 8 +
        // 32 dp to 32 dp.
        if (!screenName.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(text = screenName, color = Color.White.copy(alpha = 0.5f))
        }
        Spacer(Modifier.height(32.dp))
        // At 35% alpha the footer is dimmer than the 50% screen name, so it reads as the least
        // important line.
        Text(
            text = "v1.2.1 · http://203.0.113.10:8000",
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 11.sp
        )
    }
}

/** Muestra un mensaje de error. */
@Composable
fun ErrorScreen(message: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "ERROR",
            color = Color.Red,
            fontSize = 24.sp,
            fontFamily = FontFamily.Monospace
        )
        // The 24.dp padding on every side keeps a long message wrapping away from the screen
        // edges.
        Text(
            text = message,
            color = Color.White.copy(alpha = 0.7f),
            modifier = Modifier.padding(24.dp)
        )
    }
}

/** Pantalla de carga con un texto centrado. */
@Composable
fun LoadingScreen(label: String = "Inicializando…") {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // As the Column's only child, the label sits at the exact center of the screen. It uses
        // the same 50% white as the pairing view's screen name.
        Text(text = label, color = Color.White.copy(alpha = 0.5f))
    }
}
