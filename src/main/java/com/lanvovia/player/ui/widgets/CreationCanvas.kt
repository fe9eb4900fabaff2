/*
 * Renders a CreationDoc full-screen by scaling its design size to fit the screen and filling the
 * background with a parsed color or black. Each JSON widget entry is placed by its x, y, w and h
 * times that scale, drawn in ascending z order, and passed by its type string to a matching view.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.lanvovia.player.data.model.CreationDoc
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun CreationCanvas(doc: CreationDoc, modifier: Modifier = Modifier) {
    val cfg = LocalConfiguration.current
    // The smaller ratio keeps the aspect ratio so the whole design fits: a 400x800 dp screen and a
    // 1920x1080 doc give min(0.208, 0.74) = 0.208.
    val scale = minOf(cfg.screenWidthDp.toFloat() / doc.width, cfg.screenHeightDp.toFloat() / doc.height)
    val bgColor = if (doc.background.type == "color") parseColor(doc.background.value) else Color.Black

    Box(modifier = modifier.fillMaxSize().background(bgColor)) {
        // Lower z values are drawn first so higher ones end up on top.
        val sorted = doc.widgets
            .filterIsInstance<JsonObject>()
            .sortedBy { it["z"]?.jsonPrimitive?.intOrNull ?: 0 }
        for (w in sorted) {
            // Entries whose type is missing or JSON null are skipped.
            val type = w["type"]?.jsonPrimitive?.contentOrNull ?: continue
            val x = (w["x"]?.jsonPrimitive?.intOrNull ?: 0) * scale
            val y = (w["y"]?.jsonPrimitive?.intOrNull ?: 0) * scale
            // Missing w or h defaults to 100 design units, which at scale 0.208 is about 20.8 dp.
            val ww = (w["w"]?.jsonPrimitive?.intOrNull ?: 100) * scale
            val wh = (w["h"]?.jsonPrimitive?.intOrNull ?: 100) * scale
            Box(
                modifier = Modifier.offset(x.dp, y.dp).size(ww.dp, wh.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // An unknown type shows its name as white text.
                when (type) {
                    "clock" -> ClockWidgetView(w)
                    "text" -> TextWidgetView(w)
                    "weather" -> WeatherWidgetView(w)
                    "rss" -> RssWidgetView(w)
                    "bulletin" -> BulletinWidgetView(w)
                    else -> Text(type, color = Color.White)
                }
            }
        }
    }
}

/**
 * Any string android.graphics.Color.parseColor rejects throws, which falls back to black.
 */
private fun parseColor(raw: String): Color = runCatching {
    Color(android.graphics.Color.parseColor(raw))
}.getOrDefault(Color.Black)
