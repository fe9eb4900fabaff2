/*
 * Builds a paired screen's idle dashboard as one scrolling column: a header with logo, name and
 * the admin message button, an optional sync error line, then two fixed-height rows of weighted
 * cards. A state updated every second feeds the clock card, and two Rotate effects step the news
 * and photo indices that those cards read. The playlists card appears only when showPlaylists is
 * true, and its buttons pass the playlist id to onPlayPlaylist.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenRow
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

private val spanish = Locale("es", "ES")
/**
 * The Spanish locale makes weekday and month names come out in Spanish.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", spanish)
/**
 * Full weekday name, day number, the literal word "de" and full month name; the quotes mark de as
 * text rather than pattern letters.
 */
private val dateFormat = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", spanish)

/**
 * Idle dashboard of a paired screen: brand, clock, weather, rotating news and centre photos, the
 * library playlists (touch) and the button that writes to the admin.
 */
@Composable
fun IdleDashboardScreen(
    screen: ScreenRow,
    data: IdleDashboardData,
    showPlaylists: Boolean,
    syncError: String?,
    onAdminMessage: () -> Unit,
    onPlayPlaylist: (String) -> Unit,
    onConfigureServer: () -> Unit,
) {
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on Unit, the loop starts once while the screen is composed and is cancelled when it
    // leaves; each write to now recomposes the clock.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalDateTime.now()
            delay(1000)
        }
    }
    // Keyed on the list, so a new news list restarts at index 0 instead of keeping an index past
    // its end.
    val newsIdx = remember(data.news) { mutableIntStateOf(0) }
    val photoIdx = remember(data.photos) { mutableIntStateOf(0) }
    // With 3 news items the index goes 0, 1, 2, 0, one step every 8 s; the size passed in is the
    // divisor for the modulo.
    Rotate(data.news.size, NEWS_ROTATION_MS) { newsIdx.intValue = (newsIdx.intValue + 1) % it }
    Rotate(data.photos.size, PHOTO_ROTATION_MS) { photoIdx.intValue = (photoIdx.intValue + 1) % it }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B1120))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SafeAsyncImage(data.brandLogoUrl, Modifier.size(56.dp).padding(end = 12.dp), ContentScale.Fit)
            Text(
                text = data.brandName ?: screen.name.orEmpty(),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = onAdminMessage, shape = RoundedCornerShape(999.dp)) {
                Text("Mensaje al administrador")
            }
        }
        if (!syncError.isNullOrBlank()) {
            Text(syncError, color = Color(0xFFF87171), fontSize = 14.sp)
        }
        // Weights 1, 1 and 2 give the news card half the row width left after the two 16 dp gaps.
        Row(Modifier.fillMaxWidth().height(260.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(1f) { ClockCardContent(now.format(timeFormat), now.format(dateFormat)) }
            Card(1f) { with(WeatherCardContent(data)) { Content() } }
            // getOrNull gives null for an empty list, so the card gets null rather than an index
            // error.
            Card(2f) { IdleDashboardNewsCard(data.news.getOrNull(newsIdx.intValue), data, newsIdx) }
        }
        Row(Modifier.fillMaxWidth().height(300.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(2f) { CenterPhotosCardContent(data.photos.getOrNull(photoIdx.intValue), data, photoIdx) }
            // When hidden, the photo card is the only weighted child and takes the whole row
            // width.
            if (showPlaylists) {
                Card(1f) {
                    Text("LISTAS", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
                    if (data.library.isEmpty()) {
                        Text("No hay listas en la biblioteca.", color = Color.White.copy(alpha = 0.4f), modifier = Modifier.padding(top = 16.dp))
                    }
                    // Its own scroll lets a long library scroll inside the card's fixed 300 dp
                    // height.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
                        data.library.forEach { playlist ->
                            OutlinedButton(
                                onClick = { onPlayPlaylist(playlist.id) },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            ) { Text("▶ ${playlist.name}") }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Keyed on size, the effect restarts when the count changes; with 0 or 1 items the loop never
 * runs, and the first step comes one interval after the start, not at once.
 */
@Composable
private fun Rotate(size: Int, intervalMs: Long, step: (Int) -> Unit) {
    LaunchedEffect(size) {
        while (size > 1) {
            delay(intervalMs)
            step(size)
        }
    }
}

/**
 * The RowScope receiver allows weight against sibling cards, fillMaxHeight takes the row's fixed
 * height, and ColumnScope content lets children use weight, as the photo card does.
 */
@Composable
private fun RowScope.Card(weight: Float, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .weight(weight)
            .fillMaxHeight()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        content = content,
    )
}

/** Small label over value, as in the weather card. */
@Composable
fun WeatherStat(label: String, value: String) {
    // A tinted rounded box with a small faded label above the value in larger white text.
    Column(
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
        Text(value, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Milliseconds between news steps; photos step every 6 s.
 */
private const val NEWS_ROTATION_MS = 8_000L
private const val PHOTO_ROTATION_MS = 6_000L
