/*
 * Renders JSON-configured display widgets as Compose views: static text, a ticking clock, current
 * weather, rotating bulletin messages and rotating RSS headlines. Each view reads its settings
 * from a JsonObject with fallback defaults and shares the private color, background and padding
 * helpers at the end. Live views keep their state in remember and update it from LaunchedEffect
 * coroutines. Network reads run on Dispatchers.IO, and when they fail the last shown value stays.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun TextWidgetView(widget: JsonObject) {
    val text = widget["text"]?.jsonPrimitive?.contentOrNull ?: ""
    val color = widget.widgetColor()
    // A missing or non-integer fontSize falls back to 24 sp.
    val fontSize = (widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 24).sp
    Box(modifier = Modifier.fillMaxSize().background(widget.widgetBg()).padding(widget.widgetPadding()), contentAlignment = Alignment.Center) {
        Text(text = text, color = color, fontSize = fontSize, textAlign = TextAlign.Center)
    }
}

@Composable
fun ClockWidgetView(widget: JsonObject) {
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on Unit, the loop starts once when the view enters composition and refreshes the time
    // every second until the view leaves.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalDateTime.now()
            delay(1000)
        }
    }
    // Only the literal string "false" selects the 12-hour "hh:mm a" pattern; a missing key or any
    // other value gives 24-hour "HH:mm".
    val format24 = widget["format24"]?.jsonPrimitive?.contentOrNull
    val time = now.format(
        if (format24 != "false") DateTimeFormatter.ofPattern("HH:mm", Locale("es", "ES"))
        else DateTimeFormatter.ofPattern("hh:mm a", Locale("es", "ES"))
    )
    // Same rule as format24: the date shows unless showDate is exactly "false".
    val date = if (widget["showDate"]?.jsonPrimitive?.contentOrNull != "false")
        now.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale("es", "ES"))) else ""
    // Dropping the blank date avoids a trailing newline, so with showDate "false" the label is
    // just the time.
    val label = listOf(time, date).filter { it.isNotBlank() }.joinToString("\n")
    Box(modifier = Modifier.fillMaxSize().background(widget.widgetBg()).padding(widget.widgetPadding()), contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = widget.widgetColor(),
            fontSize = (widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 48).sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun WeatherWidgetView(widget: JsonObject) {
    val city = widget["city"]?.jsonPrimitive?.contentOrNull ?: "Madrid"
    var label by remember { mutableStateOf("…") }
    // Keyed on city, so the lookup runs again only when the city changes; there is no periodic
    // refresh.
    LaunchedEffect(city) {
        try {
            val geo = withContext(Dispatchers.IO) {
                URL("https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(city, "UTF-8")}&count=1&language=es").readText()
            }
            // Values are pulled from the raw response text by regex, taking the first match of
            // each key, instead of parsing the JSON.
            val lat = Regex("""\"latitude\"\s*:\s*([-0-9.]+)""").find(geo)?.groupValues?.get(1)
            val lon = Regex("""\"longitude\"\s*:\s*([-0-9.]+)""").find(geo)?.groupValues?.get(1)
            val name = Regex("""\"name\"\s*:\s*\"([^\"]+)\"""").find(geo)?.groupValues?.get(1) ?: city
            // Without both coordinates no forecast is requested and the label keeps its
            // placeholder.
            if (lat != null && lon != null) {
                val wx = withContext(Dispatchers.IO) {
                    URL("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code").readText()
                }
                val temp = Regex("""\"temperature_2m\"\s*:\s*([-0-9.]+)""").find(wx)?.groupValues?.get(1)?.toDoubleOrNull()
                // toInt truncates toward zero, so 21.8 shows as "21°" and -3.7 as "-3°".
                label = if (temp != null) "$name\n${temp.toInt()}°" else name
            }
        } catch (e: Throwable) {
            // On failure the previous label stays
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(widget.widgetBg()).padding(widget.widgetPadding()), contentAlignment = Alignment.Center) {
        Text(text = label, color = widget.widgetColor(), fontSize = 28.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun BulletinWidgetView(widget: JsonObject) {
    // mapNotNull drops JSON null entries, since contentOrNull gives null for them.
    val messages = widget["messages"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    var i by remember { mutableIntStateOf(0) }
    val interval = widget["intervalMs"]?.jsonPrimitive?.intOrNull?.toLong() ?: 5000L
    // The effect restarts when the list or interval changes; with zero or one message the loop
    // exits at once and nothing rotates.
    LaunchedEffect(messages, interval) {
        while (messages.size > 1) {
            delay(interval)
            // The index wraps around: with 3 messages it goes 0, 1, 2, 0.
            i = (i + 1) % messages.size
        }
    }
    // getOrElse also covers an empty list and an index left past the end of a shorter list.
    val text = messages.getOrElse(i) { "Sin avisos" }
    Box(modifier = Modifier.fillMaxSize().background(widget.widgetBg()).padding(widget.widgetPadding()), contentAlignment = Alignment.Center) {
        Text(text = text, color = widget.widgetColor(), fontSize = 32.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun RssWidgetView(widget: JsonObject) {
    var items by remember { mutableStateOf<List<String>>(emptyList()) }
    var i by remember { mutableIntStateOf(0) }
    // Without a url the view returns early and renders nothing.
    val url = widget["url"]?.jsonPrimitive?.contentOrNull ?: return
    val interval = widget["intervalMs"]?.jsonPrimitive?.intOrNull?.toLong() ?: 8000L
    LaunchedEffect(url) {
        try {
            val xml = withContext(Dispatchers.IO) { URL(url).readText() }
            // The first <title> is the feed's own title, so it is skipped
            items = Regex("""<title[^>]*>([\s\S]*?)</title>""", RegexOption.IGNORE_CASE).findAll(xml)
                .drop(1).take(10).map { it.groupValues[1].trim() }.toList()
        } catch (e: Throwable) {
            // On failure the previous items stay
        }
    }
    // Rotation restarts whenever the fetched items change, starting from the current index.
    LaunchedEffect(items, interval) {
        while (items.size > 1) {
            delay(interval)
            i = (i + 1) % items.size
        }
    }
    // The loading text shows until the fetch yields at least one item, and it stays if the fetch
    // fails or the feed has only the one skipped title.
    val text = items.getOrElse(i) { "Cargando RSS…" }
    Box(modifier = Modifier.fillMaxSize().background(widget.widgetBg()).padding(widget.widgetPadding()), contentAlignment = Alignment.Center) {
        Text(text = text, color = widget.widgetColor(), fontSize = 22.sp)
    }
}

/**
 * parseColor throws on a string it cannot read; runCatching turns that into null, so the text
 * falls back to white.
 */
private fun JsonObject.widgetColor(): Color =
    this["color"]?.jsonPrimitive?.contentOrNull?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: Color.White

/**
 * The literal "transparent" is handled before parsing; a missing or unreadable value also gives a
 * transparent background.
 */
private fun JsonObject.widgetBg(): Color =
    this["background"]?.jsonPrimitive?.contentOrNull?.let { if (it == "transparent") Color.Transparent else runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: Color.Transparent

private fun JsonObject.widgetPadding(): Dp {
    // A missing or non-integer padding defaults to 12 dp on every side.
    val p = this["padding"]?.jsonPrimitive?.intOrNull ?: 12
    return p.dp
}
