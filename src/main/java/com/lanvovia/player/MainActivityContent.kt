/*
 * Chooses one full-screen composable from the view model's current AppPhase and passes it the
 * needed state and callbacks. Each view model flow is collected as Compose state, so any emission
 * recomposes this tree and may switch screens. A phase-keyed effect asks for the notification
 * permission whenever playback starts without it. In the playing phase, sending a message or reply
 * reads the owner id from the sync snapshot of that composition.
 */
package com.lanvovia.player

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.ui.ErrorScreen
import com.lanvovia.player.ui.LoadingScreen
import com.lanvovia.player.ui.PairingScreen
import com.lanvovia.player.ui.PlayerScreen
import com.lanvovia.player.ui.TouchOnboardingScreen

/**
 * Keeps the activity only to reach its vm, and invoke must run inside a composition.
 */
class MainActivityContent internal constructor(
    private val activity: MainActivity,
) {

    @Composable
    fun invoke() {
        val context    = LocalContext.current
        // Every collectAsState below keeps a live subscription for as long as invoke stays in
        // composition.
        val phase      by activity.vm.phase.collectAsState()
        val sync       by activity.vm.syncState.collectAsState()
        val confirmedAlerts by activity.vm.confirmedAlerts.collectAsState()
        val confirmedCycles by activity.vm.confirmedCycles.collectAsState()
        val dismissedIds    by activity.vm.dismissedAlertIds.collectAsState()
        val forceIdle by activity.vm.forceIdleDashboard.collectAsState()
        val playerConfig by activity.vm.playerConfig.collectAsState(
            initial = PlayerConfig(null, "", "YOUR_SUPABASE_ANON_KEY", "")
        )

        // ── Solicitar permiso de notificaciones (Android 13+) cuando el player se proyecta ──
        val notifPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* granted/denied — el usuario ya vio el diálogo */ }

        // Keyed on phase, so the check runs again on every phase change, and the dialog can come
        // back each time PLAYING returns while permission is still missing.
        LaunchedEffect(phase) {
            if (phase == AppPhase.PLAYING &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Only the branch for the current phase is composed, so leaving a phase disposes its
        // screen and its state.
        when (phase) {
            AppPhase.LOADING -> {
                LoadingScreen()
            }

            AppPhase.ONBOARDING -> {
                TouchOnboardingScreen(
                    onComplete = activity.vm::completeTouchOnboarding,
                )
            }

            // The code comes from the screen record first, then from the sync state, and shows
            // dashes only when neither has one.
            AppPhase.PAIRING -> {
                PairingScreen(
                    code       = sync.screen?.pairingCode ?: sync.pairingCode ?: "------",
                    screenName = sync.screen?.name,
                )
            }

            AppPhase.PLAYING -> {
                // Collected only inside this branch, so the idle dashboard flow is observed only
                // while playing.
                val idle by activity.vm.idleDashboard.collectAsState()
                // Messages and replies go to the screen's owner from this composition's snapshot.
                PlayerScreen(
                    snapshot               = sync,
                    engine                 = activity.vm.playlistEngine,
                    idleData               = idle,
                    incomingMessage        = activity.vm.incomingMessage.collectAsState().value,
                    confirmedAlerts        = confirmedAlerts,
                    confirmedCycles        = confirmedCycles,
                    dismissedAlertIds      = dismissedIds,
                    forceIdleDashboard     = forceIdle,
                    onDismissMessage       = activity.vm::dismissIncomingMessage,
                    onSendMessage          = { body -> activity.vm.sendMessageToAdmin(body, sync.screen?.ownerId) },
                    onPlayPlaylist         = activity.vm::playManualPlaylist,
                    onStopManualPlaylist   = activity.vm::stopManualPlaylist,
                    onDismissPlayback      = activity.vm::dismissPlaybackToDashboard,
                    onDismissAlert         = activity.vm::dismissAlert,
                    onConfirmAlert         = activity.vm::confirmAlertRead,
                    onConfirmPlaylist      = activity.vm::confirmPlaylistRead,
                    onSendReply            = { body, alertId, playlistId ->
                        activity.vm.sendReply(sync.screen?.ownerId, body, alertId, playlistId)
                    },
                )
            }

            // The sync error text is shown when present, with a fixed fallback message otherwise.
            AppPhase.ERROR -> {
                ErrorScreen(message = sync.error ?: "Error desconocido")
            }
        }
    }
}
