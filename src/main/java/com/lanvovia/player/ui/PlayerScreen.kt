/*
 * Chooses what the player shows from a sync snapshot and the playlist engine's state: a loading
 * screen while content downloads, a fullscreen alert or the idle dashboard when nothing can play,
 * and otherwise the native playback surface. On top of that choice, one Box stacks overlays in
 * drawing order: the alert strip, a close button, the playlist confirm and reply buttons, any
 * incoming admin message, and the message and reply modals. Only the open state of the message
 * modal and the reply target live here. Every other action goes back to the caller through
 * callbacks, and alert colours pass through parseHex, which falls back to a fixed red.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.AppVariant
import com.lanvovia.player.PlayerViewModel
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.PlayerSnapshot

/**
 * Reads the confirmed and dismissed id sets and never changes them. Entries in confirmedCycles are
 * compared with keys of the form playlistId:cycleNumber, as built for cycleKey below.
 */
@Composable
fun PlayerScreen(
    snapshot: PlayerSnapshot,
    engine: PlaylistEngine,
    idleData: IdleDashboardData,
    incomingMessage: ScreenMessageRow?,
    confirmedAlerts: Set<String>,
    confirmedCycles: Set<String>,
    dismissedAlertIds: Set<String>,
    forceIdleDashboard: Boolean,
    onDismissMessage: () -> Unit,
    onSendMessage: suspend (String) -> Boolean,
    onPlayPlaylist: (String) -> Unit,
    onStopManualPlaylist: () -> Unit,
    onDismissPlayback: () -> Unit,
    onDismissAlert: (String) -> Unit,
    onConfirmAlert: (String) -> Unit,
    onConfirmPlaylist: (String, Int) -> Unit,
    onSendReply: suspend (String, String?, String?) -> Boolean,
    onConfigureServer: () -> Unit = {},
) {
    // Collecting the engine state makes the screen recompose on each emission, so index, cycle and
    // prepared item stay current.
    val playback by engine.state.collectAsState()
    // Only one alert shows at a time: the first live, undismissed entry in snapshot order.
    val alert = snapshot.alerts.firstOrNull { PlayerViewModel.isLiveAlert(it) && it.id !in dismissedAlertIds }
    // A download in progress counts as content even with no items yet; this value only gates the
    // close button.
    val hasActiveContent = snapshot.activePlaylistIds.isNotEmpty() && (snapshot.items.isNotEmpty() || snapshot.downloading)
    // True when downloading has finished and items exist but the engine has prepared nothing yet,
    // so the idle view covers the gap instead of an empty surface.
    val playbackNotReady = !snapshot.downloading && snapshot.items.isNotEmpty() && playback.prepared == null
    val prepared = playback.prepared
    val skipContent = prepared?.mode == RenderMode.SKIP
    // Any one condition forces idle. For example, one active playlist with no items and no
    // download gives showIdle true, and so does a prepared item in SKIP mode.
    val showIdle = forceIdleDashboard || snapshot.activePlaylistIds.isEmpty() || (snapshot.items.isEmpty() && !snapshot.downloading) || playbackNotReady || skipContent

    var messageModalOpen by remember { mutableStateOf(false) }
    var replyTarget by remember { mutableStateOf<ReplyTarget?>(null) }

    // getOrNull guards an out-of-range index. The fallback applies only when exactly one playlist
    // is active; with two active and no current item this is null, and no playlist buttons appear.
    val playlistId = playback.items.getOrNull(playback.index)?.row?.playlistId ?: snapshot.activePlaylistIds.singleOrNull()
    val playlistMeta = playlistId?.let { snapshot.playlistMeta[it] }
    // For playlist p1 in cycle 3 this gives "p1:3", so read confirmation is tracked per cycle, not
    // once per playlist.
    val cycleKey = playlistId?.let { "$it:${playback.cycleNumber}" }
    // cycleNumber > 1 means the confirm button first appears from the second cycle onward.
    val showPlaylistConfirm = AppVariant.isTouch && !showIdle && playlistId != null &&
        playlistMeta?.requiresReadConfirmation == true && playback.cycleNumber > 1 &&
        cycleKey != null && cycleKey !in confirmedCycles
    val showPlaylistReply = AppVariant.isTouch && !showIdle && playlistId != null && playlistMeta?.allowsReply == true

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            // This branch is checked first, so loading wins over alerts and idle, unless the
            // caller forces the idle dashboard.
            snapshot.downloading && !forceIdleDashboard && snapshot.activePlaylistIds.isNotEmpty() -> {
                // An empty item list shows the preparing text; otherwise the downloadProgress pair
                // is shown as first/second.
                LoadingScreen(
                    if (snapshot.items.isEmpty()) "Preparando contenido…"
                    else "Descargando contenido ${snapshot.downloadProgress.first}/${snapshot.downloadProgress.second}",
                )
            }
            // Alerts take the full screen only while idle; during playback the same alert appears
            // as the bottom strip instead.
            showIdle && alert != null -> {
                AlertFullscreen(
                    alert = alert,
                    confirmed = alert.id in confirmedAlerts,
                    onConfirm = { onConfirmAlert(alert.id) },
                    onDismiss = if (AppVariant.isTouch) ({ onDismissAlert(alert.id) }) else null,
                    onReply = if (alert.allowsReply && AppVariant.isTouch) ({ replyTarget = ReplyTarget.Alert(alert.id) }) else null,
                )
            }
            showIdle -> {
                val screen = snapshot.screen
                if (screen == null) {
                    IdleFallback()
                } else {
                    // key discards and rebuilds the dashboard's remembered state when the screen
                    // id, the number of active playlists or the manual playlist changes.
                    key(screen.id, snapshot.activePlaylistIds.size, snapshot.manualPlaylistId) {
                        IdleDashboardScreen(
                            screen = screen,
                            data = idleData,
                            showPlaylists = AppVariant.isTouch,
                            syncError = snapshot.error,
                            onAdminMessage = { messageModalOpen = true },
                            onPlayPlaylist = onPlayPlaylist,
                            onConfigureServer = onConfigureServer,
                        )
                    }
                }
            }
            else -> {
                // Reaching this branch implies no download, non-empty items and a prepared item
                // that is not SKIP, because each other case makes showIdle true or hits the
                // loading branch.
                NativePlaybackSurface(
                    prepared = playback.prepared,
                    engine = engine,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        // Drawn after the main content, so the strip sits over the playback surface.
        if (alert != null && !showIdle) {
            AlertBottomStrip(
                alert = alert,
                confirmed = alert.id in confirmedAlerts,
                onConfirm = { onConfirmAlert(alert.id) },
                onDismiss = if (AppVariant.isTouch) ({ onDismissAlert(alert.id) }) else null,
                onReply = if (alert.allowsReply && AppVariant.isTouch) ({ replyTarget = ReplyTarget.Alert(alert.id) }) else null,
            )
        }

        // A manual playlist is stopped if one is set; otherwise the scheduled playback is
        // dismissed.
        if (AppVariant.isTouch && hasActiveContent && !showIdle) {
            FloatingActionButton(
                onClick = {
                    if (snapshot.manualPlaylistId != null) onStopManualPlaylist()
                    else onDismissPlayback()
                },
                modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                containerColor = Color.Black.copy(alpha = 0.65f),
            ) {
                Text("✕", color = Color.White)
            }
        }

        // playlistId is checked here so it can be used as non-null inside the click lambdas below.
        if (playlistId != null && (showPlaylistConfirm || showPlaylistReply)) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
            ) {
                if (showPlaylistConfirm) {
                    Button(
                        onClick = { onConfirmPlaylist(playlistId, playback.cycleNumber) },
                        shape = RoundedCornerShape(999.dp),
                    ) {
                        Text("Enterado ✓")
                    }
                }
                if (showPlaylistReply) {
                    // Padding on an empty Spacer gives 4 dp on each side, an 8 dp gap in all.
                    Spacer(Modifier.padding(4.dp))
                    OutlinedButton(
                        onClick = { replyTarget = ReplyTarget.Playlist(playlistId) },
                        shape = RoundedCornerShape(999.dp),
                    ) {
                        Text("Responder")
                    }
                }
            }
        }

        // Drawn after the alert and playlist controls, so an incoming admin message covers them.
        incomingMessage?.let {
            AdminMessageOverlay(text = it.body, onDismiss = onDismissMessage)
        }

        // The message modal needs a screen with a non-blank ownerId; if the owner is missing,
        // tapping the admin message option opens nothing.
        if (messageModalOpen && AppVariant.isTouch && !snapshot.screen?.ownerId.isNullOrBlank()) {
            AdminMessageModal(
                onClose = { messageModalOpen = false },
                onSend = onSendMessage,
            )
        }

        // The safe casts pass exactly one id. An alert target sends alertId with a null
        // playlistId, and a playlist target does the reverse. Without an ownerId, the target stays
        // set but no modal is drawn.
        replyTarget?.let { target ->
            if (snapshot.screen?.ownerId != null) {
                ReplyMessageModal(
                    onClose = { replyTarget = null },
                    onSend = { body ->
                        onSendReply(
                            body,
                            (target as? ReplyTarget.Alert)?.alertId,
                            (target as? ReplyTarget.Playlist)?.playlistId,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Shown when the idle state applies but the snapshot has no screen configuration to build a
 * dashboard from.
 */
@Composable
private fun IdleFallback() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF111111)),
        contentAlignment = Alignment.Center,
    ) {
        Text("Sin contenido asignado", color = Color.White.copy(alpha = 0.4f), fontSize = 20.sp)
    }
}

/**
 * The close control shared by both alert layouts; callers pass null instead of a callback on
 * non-touch builds, so it is never drawn there.
 */
@Composable
private fun TouchDismissButton(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onDismiss, modifier = modifier) {
        Text("✕", color = Color.White)
    }
}

/**
 * Fills the screen with the alert colour. Once confirmed, the confirm button is replaced by a
 * "Confirmado" label, and the reply and dismiss controls appear only when their callbacks are
 * non-null.
 */
@Composable
private fun AlertFullscreen(
    alert: AlertRow,
    confirmed: Boolean,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)?,
    onReply: (() -> Unit)?,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(parseHex(alert.color)),
        contentAlignment = Alignment.Center,
    ) {
        if (onDismiss != null) {
            TouchDismissButton(onDismiss, Modifier.align(Alignment.TopEnd).padding(12.dp))
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(alert.message, color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // onReply is only non-null when allowsReply is true, so this check covers every case
            // in which the row has something to show.
            if (alert.requiresReadConfirmation || alert.allowsReply) {
                Row(modifier = Modifier.padding(top = 32.dp)) {
                    if (alert.requiresReadConfirmation && !confirmed) {
                        Button(onClick = onConfirm, shape = RoundedCornerShape(999.dp)) {
                            Text("Enterado ✓")
                        }
                    }
                    if (confirmed && alert.requiresReadConfirmation) {
                        Text("✓ Confirmado", modifier = Modifier.padding(start = 16.dp, top = 12.dp), color = Color.White)
                    }
                    if (onReply != null) {
                        Spacer(Modifier.padding(8.dp))
                        OutlinedButton(onClick = onReply, shape = RoundedCornerShape(999.dp)) {
                            Text("Responder")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The outer Box fills the screen but only aligns the row to the bottom, so everything above the
 * strip stays visible. Unlike the fullscreen layout, a confirmed alert simply loses its button and
 * gets no label.
 */
@Composable
private fun AlertBottomStrip(
    alert: AlertRow,
    confirmed: Boolean,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)?,
    onReply: (() -> Unit)?,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(parseHex(alert.color))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(alert.message, modifier = Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (alert.requiresReadConfirmation && !confirmed) {
                Button(onClick = onConfirm, shape = RoundedCornerShape(999.dp)) {
                    Text("Enterado ✓")
                }
            }
            if (onReply != null) {
                OutlinedButton(onClick = onReply, shape = RoundedCornerShape(999.dp)) {
                    Text("Responder")
                }
            }
            if (onDismiss != null) {
                TouchDismissButton(onDismiss)
            }
        }
    }
}

/**
 * Any parse failure, such as a malformed or unknown colour string that
 * android.graphics.Color.parseColor rejects, yields the fixed red instead of crashing the
 * composition.
 */
private fun parseHex(raw: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(raw))
    } catch (e: Throwable) {
        Color(0xFFDC2626)
    }
}

/**
 * Reuses AdminMessageModal, passing "Responder" as its first argument and handing on the close and
 * send callbacks unchanged.
 */
@Composable
private fun ReplyMessageModal(
    onClose: () -> Unit,
    onSend: suspend (String) -> Boolean,
) {
    AdminMessageModal("Responder", onClose, onSend)
}
