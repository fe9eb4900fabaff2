/*
 * Polls the backend every 15 seconds for a pending admin message for the bound screen and exposes
 * it through incoming. It holds that message until dismissIncoming clears it and marks it read.
 * bind must run first; until then refreshPending does nothing and sendToAdmin returns false.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageManager {
    private val _incoming = MutableStateFlow<ScreenMessageRow?>(null)
    val incoming: StateFlow<ScreenMessageRow?> = _incoming.asStateFlow()

    private var pollJob: Job? = null
    private var api: SupabaseApi? = null
    private var screenId: String? = null

    fun bind(api: SupabaseApi, screenId: String) {
        this.api = api
        this.screenId = screenId
    }

    fun start(scope: CoroutineScope) {
        // Cancelling any earlier job first means repeated start calls leave only one poll loop
        // running.
        pollJob?.cancel()
        pollJob = scope.launch {
            refreshPending()
            while (isActive) {
                delay(15_000L)
                refreshPending()
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    suspend fun refreshPending() {
        val api = this.api ?: return
        val sid = screenId ?: return
        // A message is already shown; wait until it is dismissed.
        if (_incoming.value != null) return
        // Failures are logged and swallowed, so one failed fetch doesn't end the polling loop.
        try {
            api.fetchPendingAdminMessage(sid)?.let { _incoming.value = it }
        } catch (e: Throwable) {
            DiagnosticLog.w("messages", "poll failed", e)
        }
    }

    suspend fun dismissIncoming() {
        val msg = _incoming.value ?: return
        // The message is cleared before markMessageRead, so it stays hidden even if that call
        // throws.
        _incoming.value = null
        api?.markMessageRead(msg.id)
    }

    suspend fun sendToAdmin(ownerId: String, body: String): Boolean {
        val api = this.api ?: return false
        val sid = screenId ?: return false
        // The result is whatever sendScreenMessage reports, so false can mean either an unbound
        // manager or a failed send.
        return api.sendScreenMessage(sid, ownerId, body)
    }
}
