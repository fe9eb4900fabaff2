/*
 * Wires settings, cache, sync, playlist playback, admin messages and the idle dashboard into one
 * view model that exposes their state to the UI as flows. Each config emitted by settings runs
 * boot, which registers or loads the screen for this device, builds the API client and starts a
 * realtime listener plus two polling loops. Every sync snapshot then passes through playback
 * selection, phase rules, binding of the message and dashboard services, and detection of new
 * content that should bring the app to the front. The touch variant can stop at an onboarding
 * phase and keeps a forced idle dashboard until content or a manual playlist is assigned. The key
 * fields make repeated calls with the same inputs return early.
 */
package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.playback.PlaybackState
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.AppForegroundHelper
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PlayerNotificationHelper
import com.lanvovia.player.util.generateDeviceId
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = SettingsStore(app)
    private val cache = CacheManager(app)
    private val sync = SyncManager(cache)
    private val engine = PlaylistEngine(viewModelScope)
    private val messages = MessageManager()
    private val idleLoader = IdleDashboardLoader()

    /**
     * The realtime listener and both polling jobs are created only in startLoops, which stops the
     * previous ones first, and are stopped again in onCleared.
     */
    private var realtime: RealtimeSync? = null
    private var fastSyncJob: Job? = null
    private var slowSyncJob: Job? = null
    /**
     * loopsKey is "screenId:deviceId" of the running loops, bootedKey is
     * "supabaseUrl|supabaseKey|deviceId" of the last completed boot, and boundAuxKey is
     * "screenId:ownerId" of the started aux services.
     */
    private var loopsKey: String? = null
    private var bootedKey: String? = null
    private var boundAuxKey: String? = null
    private var config: PlayerConfig? = null
    private var api: SupabaseApi? = null
    /**
     * Edge flag for the touch variant, so the dashboard is forced once when the screen goes from
     * unpaired to paired and not on every later snapshot.
     */
    private var touchWasPaired = false

    private val _phase = MutableStateFlow(AppPhase.LOADING)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors are slow; with no
     * replay, an emission made while nobody collects is not kept.
     */
    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val bringToFront: SharedFlow<Unit> = _bringToFront.asSharedFlow()

    /**
     * Alert ids whose read-receipt insert returned true.
     */
    private val _confirmedAlerts = MutableStateFlow<Set<String>>(emptySet())
    val confirmedAlerts: StateFlow<Set<String>> = _confirmedAlerts.asStateFlow()

    /**
     * Entries use the form "playlistId:cycleNumber", built in confirmPlaylistRead.
     */
    private val _confirmedCycles = MutableStateFlow<Set<String>>(emptySet())
    val confirmedCycles: StateFlow<Set<String>> = _confirmedCycles.asStateFlow()

    /**
     * Ids are added by dismissAlert and removed again when those alerts show up in a changed live
     * set, so a re-sent alert is shown again.
     */
    private val _dismissedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    val dismissedAlertIds: StateFlow<Set<String>> = _dismissedAlertIds.asStateFlow()

    /**
     * Values from the previous snapshot, compared in detectContentBringToFront to find what
     * changed.
     */
    private var prevLiveAlertIds: Set<String> = emptySet()
    private var prevActivePlaylistIdsKey: String = ""
    private var prevManualPlaylistId: String? = null

    /** Touch: true = mostrar dashboard idle aunque haya playlist en Supabase. */
    private val _forceIdleDashboard = MutableStateFlow(AppVariant.isTouch)
    val forceIdleDashboard: StateFlow<Boolean> = _forceIdleDashboard.asStateFlow()

    val syncState: StateFlow<PlayerSnapshot> = sync.state
    val playbackState: StateFlow<PlaybackState> = engine.state
    val playlistEngine: PlaylistEngine = engine
    val incomingMessage: StateFlow<ScreenMessageRow?> = messages.incoming
    val idleDashboard: StateFlow<IdleDashboardData> = idleLoader.data
    val playerConfig: Flow<PlayerConfig> = settings.config

    init {
        viewModelScope.launch {
            // collectLatest cancels a boot still suspended on an older config when a new one
            // arrives.
            settings.config.collectLatest { cfg ->
                config = cfg
                boot(cfg)
            }
        }
        viewModelScope.launch {
            sync.state.collectLatest { snap ->
                engine.setApiBase(config?.apiBase.orEmpty())
                applySyncPlayback(snap)
                when {
                    // A null screen drops to LOADING only when not already PLAYING or ONBOARDING, so
                    // playback keeps its phase while the screen row is missing and a first snapshot
                    // arriving after boot does not hide the onboarding.
                    snap.screen == null && _phase.value != AppPhase.PLAYING && _phase.value != AppPhase.ONBOARDING ->
                        _phase.value = AppPhase.LOADING
                    snap.screen != null -> {
                        val owner = snap.screen.ownerId
                        when {
                            // A blank owner moves to PAIRING from any phase, including PLAYING and
                            // ONBOARDING.
                            owner.isNullOrBlank() -> _phase.value = AppPhase.PAIRING
                            // A paired screen becomes PLAYING unless onboarding is still showing.
                            _phase.value != AppPhase.ONBOARDING -> _phase.value = AppPhase.PLAYING
                        }
                    }
                }
                bindAuxServices(snap.screen)
                detectContentBringToFront(snap)
                if (AppVariant.isTouch) {
                    // Pairing is taken from the snapshot's owner id, so a missing screen counts as
                    // unpaired and resets the edge flag.
                    val paired = !snap.screen?.ownerId.isNullOrBlank()
                    if (paired && !touchWasPaired) {
                        touchWasPaired = true
                        _forceIdleDashboard.value = true
                        engine.pauseForDashboard()
                        DiagnosticLog.i("vm", "Touch emparejada — dashboard bloqueado")
                    } else if (!paired) {
                        touchWasPaired = false
                    }
                }
            }
        }
        viewModelScope.launch {
            incomingMessage.collectLatest { msg ->
                if (msg != null && AppVariant.isTouch) {
                    // Only the touch variant raises the app for messages; the notification body is
                    // cut to the first 80 characters.
                    requestBringToFront("Mensaje del administrador", msg.body.take(80))
                }
            }
        }
    }

    /**
     * Chooses between starting playback and only keeping the item list current. Example on TV:
     * active ids [a], dashboard not forced, items loaded and not downloading, so setItems is
     * called; while downloading, the list is updated quietly and playback is not started.
     */
    private fun applySyncPlayback(snap: PlayerSnapshot) {
        val shouldPlay = if (AppVariant.isTouch) {
            touchWantsPlayback(snap)
        } else {
            snap.activePlaylistIds.isNotEmpty() && !_forceIdleDashboard.value
        }
        if (!shouldPlay) {
            engine.updateItemsQuietly(snap.items)
            engine.pauseForDashboard()
            // Touch: el dashboard forzado se mantiene aunque no haya playlists activas.
            if (AppVariant.isTouch) return
            if (snap.activePlaylistIds.isEmpty()) {
                _forceIdleDashboard.value = false
            }
            return
        }
        if (snap.items.isNotEmpty() && !snap.downloading) {
            engine.setItems(snap.items, false)
        } else {
            engine.updateItemsQuietly(snap.items)
        }
    }

    /**
     * A forced dashboard wins over everything, and a manual playlist plays even when the server
     * lists no active playlists.
     */
    private fun touchWantsPlayback(snap: PlayerSnapshot): Boolean {
        if (_forceIdleDashboard.value) return false
        if (snap.manualPlaylistId != null) return true
        return snap.activePlaylistIds.isNotEmpty()
    }

    private fun detectContentBringToFront(snap: PlayerSnapshot) {
        // Example: previous live set {a}, now {a, b}: sets differ, a and b leave the dismissed set
        // and the first live alert in snapshot order supplies the message. A shrink to {a} also
        // counts as a change; an empty set never notifies, but it resets the previous set so the
        // same ids notify again later.
        val liveIds = snap.alerts.filter { isLiveAlert(it) }.map { it.id }.toSet()
        if (liveIds.isNotEmpty() && liveIds != prevLiveAlertIds) {
            _dismissedAlertIds.value = _dismissedAlertIds.value - liveIds
            val msg = snap.alerts.firstOrNull { liveIds.contains(it.id) }?.message
            requestBringToFront(
                title = "Nuevo aviso",
                body = msg ?: "Aviso",
            )
        }
        prevLiveAlertIds = liveIds

        // The key keeps list order, so a reordered list of the same ids counts as new content.
        val playlistKey = snap.activePlaylistIds.joinToString(",")
        if (playlistKey != prevActivePlaylistIdsKey && snap.activePlaylistIds.isNotEmpty()) {
            // On touch this applies only without a manual playlist, and it also lifts the forced
            // dashboard so applySyncPlayback can start the new content.
            if (AppVariant.isTouch && snap.manualPlaylistId == null) {
                _forceIdleDashboard.value = false
                requestBringToFront(
                    title = "Nuevo contenido",
                    body = "Se ha asignado contenido para reproducir",
                )
            } else if (AppVariant.isTv) {
                requestBringToFront(
                    title = "Nuevo contenido",
                    body = "Se ha asignado contenido para reproducir",
                )
            }
        }
        prevActivePlaylistIdsKey = playlistKey

        // Fires when the manual playlist changes to a different non-null id; clearing it to null
        // does not notify.
        if (
            AppVariant.isTouch &&
            snap.manualPlaylistId != prevManualPlaylistId &&
            snap.manualPlaylistId != null
        ) {
            _forceIdleDashboard.value = false
            requestBringToFront(
                title = "Lista manual",
                body = "Reproduciendo lista seleccionada",
            )
        }
        prevManualPlaylistId = snap.manualPlaylistId
    }

    private fun requestBringToFront(title: String = "Player Demo", body: String = "Contenido nuevo") {
        // Every variant emits to the UI flow; only touch posts a notification, and only while the
        // app is not in the foreground.
        _bringToFront.tryEmit(Unit)
        if (AppVariant.isTouch) {
            val ctx = getApplication<Application>()
            if (!AppForegroundHelper.isAppInForeground(ctx)) {
                PlayerNotificationHelper.notifyBringToFront(ctx, title, body)
            }
        }
    }

    /**
     * Does nothing until boot has created the API client and a screen is known.
     */
    private fun bindAuxServices(screen: ScreenRow?) {
        val api = api ?: return
        val screenId = screen?.id ?: return
        val ownerId = screen.ownerId
        val apiBase = config?.apiBase.orEmpty()
        // Both services are re-bound on every snapshot, paired or not, so they follow the current
        // screen and owner.
        messages.bind(api, screenId)
        idleLoader.bind(api, ownerId, apiBase)
        if (ownerId.isNullOrBlank()) return
        val auxKey = "$screenId:$ownerId"
        // The services are started at most once per screen and owner pair; a new pair stops the
        // old loops before starting new ones.
        if (auxKey == boundAuxKey) return
        boundAuxKey = auxKey
        messages.stop()
        idleLoader.stop()
        messages.start(viewModelScope)
        idleLoader.start(viewModelScope)
    }

    private suspend fun boot(cfg: PlayerConfig) {
        if (AppVariant.isTouch) {
            // Until touch onboarding is done, boot only binds sync and the API and shows
            // ONBOARDING; no screen is registered and no loops start.
            val onboardingDone = settings.touchOnboardingDone.first()
            if (!onboardingDone) {
                sync.bind(cfg)
                api = SupabaseApi(cfg.supabaseUrl, cfg.supabaseKey)
                _phase.value = AppPhase.ONBOARDING
                return
            }
        }
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val bootKey = "${cfg.supabaseUrl}|${cfg.supabaseKey}|$deviceId"
        // Skipped only when the same config and device id already produced a loaded screen, so a
        // failed registration is retried on the next config emission.
        if (bootedKey == bootKey && sync.state.value.screen != null) return
        bootedKey = bootKey

        sync.bind(cfg)
        api = SupabaseApi(cfg.supabaseUrl, cfg.supabaseKey)
        engine.setApiBase(cfg.apiBase)
        val screen = sync.registerOrLoad(deviceId)
        if (screen == null) {
            sync.setError("No se pudo registrar la pantalla")
            _phase.value = AppPhase.ERROR
            return
        }
        sync.updateScreen(screen)
        bindAuxServices(screen)
        // Touch always opens on the dashboard after a boot, even when playlists are already
        // active.
        if (AppVariant.isTouch) {
            _forceIdleDashboard.value = true
            engine.pauseForDashboard()
        }
        _phase.value = if (screen.ownerId.isNullOrBlank()) AppPhase.PAIRING else AppPhase.PLAYING
        startLoops(screen.id, deviceId, cfg)
    }

    /**
     * When no config has arrived yet, only the flag is saved; a later config emission then goes
     * through boot, which reads the flag as done.
     */
    fun completeTouchOnboarding() {
        viewModelScope.launch {
            settings.setTouchOnboardingDone()
            val cfg = config ?: return@launch
            bootAfterOnboarding(cfg)
        }
    }

    private suspend fun bootAfterOnboarding(cfg: PlayerConfig) {
        // Clearing both keys makes startLoops restart the loops and lets a later boot with the
        // same config run in full.
        bootedKey = null
        loopsKey = null
        engine.setApiBase(cfg.apiBase)
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val screen = sync.registerOrLoad(deviceId)
        if (screen == null) {
            sync.setError("No se pudo registrar la pantalla")
            _phase.value = AppPhase.ERROR
            return
        }
        sync.updateScreen(screen)
        bindAuxServices(screen)
        if (AppVariant.isTouch) {
            _forceIdleDashboard.value = true
            engine.pauseForDashboard()
        }
        _phase.value = if (screen.ownerId.isNullOrBlank()) AppPhase.PAIRING else AppPhase.PLAYING
        startLoops(screen.id, deviceId, cfg)
    }

    private fun startLoops(screenId: String, deviceId: String, cfg: PlayerConfig) {
        val key = "$screenId:$deviceId"
        if (loopsKey == key) return
        loopsKey = key

        realtime?.stop()
        fastSyncJob?.cancel()
        slowSyncJob?.cancel()

        // The realtime callback runs the full sync, the pending-message refresh and the dashboard
        // refresh, each in its own runCatching so one failure does not skip the others.
        val rt = RealtimeSync(cfg.supabaseUrl, cfg.supabaseKey, screenId) {
            runCatching { sync.syncAll(screenId, deviceId) }
                .onFailure { DiagnosticLog.w("vm", "realtime sync failed", it) }
            runCatching { messages.refreshPending() }
            runCatching { idleLoader.refresh() }
        }
        rt.start(viewModelScope)
        realtime = rt

        // The fast loop syncs at once and then every 5 s; the slow loop waits 15 s before its
        // first sync. Failures are logged and the loop keeps going.
        fastSyncJob = viewModelScope.launch {
            while (isActive) {
                runCatching { sync.syncAll(screenId, deviceId) }
                    .onFailure { DiagnosticLog.e("vm", "sync failed", it) }
                delay(5000)
            }
        }
        slowSyncJob = viewModelScope.launch {
            while (isActive) {
                delay(15_000)
                runCatching { sync.syncAll(screenId, deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "slow sync failed", it) }
            }
        }
    }

    fun dismissIncomingMessage() {
        viewModelScope.launch { messages.dismissIncoming() }
    }

    /**
     * Returns false when there is no screen, no API client, or a null owner or body; otherwise
     * returns the API result.
     */
    suspend fun sendMessageToAdmin(body: String?, ownerId: String?): Boolean {
        val screenId = sync.state.value.screen?.id ?: return false
        val api = api ?: return false
        return api.sendScreenMessage(screenId, ownerId ?: return false, body ?: return false)
    }

    fun dismissAlert(alertId: String) {
        _dismissedAlertIds.value = _dismissedAlertIds.value + alertId
    }

    /** Cierra la reproducción activa y vuelve al dashboard. */
    fun dismissPlaybackToDashboard() {
        // Runs a sync right away instead of waiting up to 5 s for the fast loop.
        sync.clearManualPlaylist()
        _forceIdleDashboard.value = true
        engine.pauseForDashboard()
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            runCatching { sync.syncAll(screen.id, deviceId) }
                .onFailure { DiagnosticLog.w("vm", "immediate sync failed", it) }
        }
    }

    /** Reproduce una playlist elegida manualmente. */
    fun playManualPlaylist(playlistId: String) {
        // The flag is cleared before the playlist is set, so the next snapshot makes
        // touchWantsPlayback return true.
        _forceIdleDashboard.value = false
        sync.playManualPlaylist(playlistId)
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            runCatching { sync.syncAll(screen.id, deviceId) }
                .onFailure { DiagnosticLog.w("vm", "immediate sync failed", it) }
        }
    }

    /**
     * Same steps as dismissPlaybackToDashboard: clears the manual playlist, forces the dashboard
     * and syncs at once.
     */
    fun stopManualPlaylist() {
        sync.clearManualPlaylist()
        _forceIdleDashboard.value = true
        engine.pauseForDashboard()
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            runCatching { sync.syncAll(screen.id, deviceId) }
                .onFailure { DiagnosticLog.w("vm", "immediate sync failed", it) }
        }
    }

    fun confirmAlertRead(alertId: String) {
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            // With no API client nothing is recorded; the id is added only when the insert returns
            // true.
            val ok = api?.insertAlertReadReceipt(alertId, screen.id) ?: return@launch
            if (ok) _confirmedAlerts.value = _confirmedAlerts.value + alertId
        }
    }

    fun confirmPlaylistRead(playlistId: String, cycleNumber: Int) {
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val key = "$playlistId:$cycleNumber"
            val ok = api?.insertPlaylistReadReceipt(playlistId, screen.id, cycleNumber) ?: return@launch
            if (ok) _confirmedCycles.value = _confirmedCycles.value + key
        }
    }

    suspend fun sendReply(
        ownerId: String?,
        body: String?,
        alertId: String? = null,
        playlistId: String? = null,
    ): Boolean {
        val screen = sync.state.value.screen ?: return false
        // Both alert and playlist replies use the kind "reply", and both ids are passed on; with
        // neither id the call returns false without contacting the API.
        val kind = when {
            alertId != null -> "reply"
            playlistId != null -> "reply"
            else -> return false
        }
        return api?.sendReplyMessage(screen.id, ownerId ?: return false, body ?: return false, kind, alertId, playlistId) ?: false
    }

    /**
     * Stops the realtime listener, both polling jobs and the aux services started during this view
     * model's life.
     */
    override fun onCleared() {
        realtime?.stop()
        fastSyncJob?.cancel()
        slowSyncJob?.cancel()
        messages.stop()
        idleLoader.stop()
        super.onCleared()
    }

    companion object {
        /**
         * The window includes the start and excludes the expiry. Example: starts 10:00, expires
         * 11:00: live at 10:00 and 10:59, not at 11:00. An inactive alert or a timestamp that
         * fails to parse is never live.
         */
        fun isLiveAlert(alert: AlertRow): Boolean {
            if (!alert.isActive) return false
            val now = Instant.now()
            val start = runCatching { Instant.parse(alert.startsAt) }.getOrNull() ?: return false
            val end = runCatching { Instant.parse(alert.expiresAt) }.getOrNull() ?: return false
            return !now.isBefore(start) && now.isBefore(end)
        }
    }
}
