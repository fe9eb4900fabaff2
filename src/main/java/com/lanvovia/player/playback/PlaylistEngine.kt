package com.lanvovia.player.playback

import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.DiagnosticLog

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Steps through the playlist: timed items advance on a timer, native video and web content
 * advance when the UI layer reports back through the callbacks.
 */
class PlaylistEngine(
    private val scope: CoroutineScope,
    private val registry: ContentRendererRegistry = ContentRendererRegistry(),
) {
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var timerJob: Job? = null
    private var apiBase: String = ""

    fun setApiBase(base: String) { apiBase = base }

    /** setItems: only reset playback when the asset id list changes. */
    fun setItems(items: List<PlaybackItem>, downloading: Boolean) {
        // Compared by id only, so a refresh that changes other item fields but keeps the same
        // assets in the same order counts as unchanged.
        val sameIds = _state.value.items.map { it.row.id } == items.map { it.row.id }
        // Already playing the same assets: swap in the refreshed items but keep the index and
        // prepared content, so the current item is not restarted.
        if (sameIds && _state.value.prepared != null && !_state.value.isIdle) {
            _state.value = _state.value.copy(items = items)
            return
        }
        // While downloading, nothing is prepared. The new items are kept and the engine idles
        // until a later call starts playback.
        if (downloading) {
            timerJob?.cancel()
            _state.value = _state.value.copy(items = items, prepared = null, isIdle = true)
            return
        }
        if (items.isEmpty()) {
            timerJob?.cancel()
            _state.value = PlaybackState(items = emptyList(), isIdle = true)
            return
        }
        timerJob?.cancel()
        _state.value = PlaybackState(items = items, index = 0, isIdle = false, cycleNumber = 1)
        scope.launch { playCurrent() }
    }

    fun skipToNext(reason: String? = null) {
        reason?.let { DiagnosticLog.w("engine", "Skip: $it") }
        timerJob?.cancel()
        scope.launch { advance() }
    }

    private suspend fun playCurrent() {
        val s = _state.value
        if (s.items.isEmpty()) {
            _state.value = s.copy(prepared = null, isIdle = true)
            return
        }
        // The stored index can exceed a list that changed while idle, so it wraps. For example,
        // index 5 with 3 items plays item 2.
        val idx = s.index % s.items.size
        val item = s.items[idx]
        val prepared = try {
            registry.prepare(item, apiBase)
        } catch (t: Throwable) {
            // A cancelled prepare (a skip or pause meanwhile) is not a failure and plays nothing.
            if (t is CancellationException) throw t
            DiagnosticLog.e("engine", "Prepare failed", t)
            // A failed prepare becomes a one-second SKIP item, so the timer branch below still
            // moves the rotation on.
            PreparedContent(item = item, mode = RenderMode.SKIP, durationMs = 1000)
        }
        val now = _state.value
        // A pause or a new item list while prepare was suspended leaves nothing prepared; that
        // newer state wins and this result is dropped.
        if (now !== s && now.prepared == null) return
        _state.value = now.copy(
            index = idx,
            prepared = prepared,
            isIdle = false,
            error = null,
        )
        // Cancel first so at most one timer is ever pending.
        timerJob?.cancel()
        // Native video and web fallback advance through the player callbacks, everything else on a timer.
        when (prepared.mode) {
            RenderMode.NATIVE_VIDEO, RenderMode.WEB_FALLBACK -> { /* advance via callbacks */ }
            else -> {
                timerJob = scope.launch {
                    // A zero or negative duration still waits one second, so bad data cannot spin
                    // through items.
                    delay(prepared.durationMs.coerceAtLeast(1000))
                    advance()
                }
            }
        }
    }

    fun onVideoEnded() {
        skipToNext(null)
    }
    fun onVideoError(msg: String) { skipToNext(msg) }
    fun onWebTimerFinished() { skipToNext() }

    private suspend fun advance() {
        val s = _state.value
        if (s.items.isEmpty()) return
        val next = s.index + 1
        // Wrapping past the last item starts a new cycle. With 3 items, index 2 goes to index 0
        // and the cycle goes up by one.
        val cycle = if (next >= s.items.size) s.cycleNumber + 1 else s.cycleNumber
        _state.value = s.copy(index = next % s.items.size, cycleNumber = cycle)
        playCurrent()
    }

    /**
     * Non-disruptive live update. When the asset ids are unchanged, the running rotation is left
     * alone; only an idle engine with nothing prepared adopts the new list. A changed id list
     * stops the timer and leaves the engine idle with the new items.
     */
    fun updateItemsQuietly(items: List<PlaybackItem>) {
        val s = _state.value
        val sameIds = s.items.map { it.row.id } == items.map { it.row.id }
        if (sameIds) {
            if (s.isIdle && s.prepared == null) {
                _state.value = s.copy(items = items)
            }
            return
        }
        timerJob?.cancel()
        _state.value = s.copy(items = items, prepared = null, isIdle = true, error = null)
    }

    /**
     * The dashboard is shown over the player: stop the rotation and drop the prepared content.
     */
    fun pauseForDashboard() {
        timerJob?.cancel()
        _state.value = _state.value.copy(prepared = null, isIdle = true)
    }

    /**
     * Dashboard dismissed: resume the rotation. Only when there IS content and we're not already
     * playing something — otherwise the active timer is left alone.
     */
    fun resumeFromDashboard() {
        val s = _state.value
        // Playing means not idle and something prepared; in that case the running timer or
        // callbacks already drive playback.
        if (s.items.isEmpty() || (!s.isIdle && s.prepared != null)) return
        scope.launch { playCurrent() }
    }
}
