/*
 * Keeps a Supabase Realtime WebSocket subscription open for one screen and calls onChange when a
 * row-change message arrives. start runs a retry loop around listenLoop. listenLoop opens the
 * socket, starts a heartbeat, joins five channels filtered by screenId, then reads frames until
 * the connection fails. Any failure closes the session, and after a 5 s pause the loop reconnects;
 * stop cancels that loop.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.util.DiagnosticLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Escucha cambios de screens / playlists vía Supabase Realtime (WebSocket).
 */
class RealtimeSync(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val screenId: String,
    private val onChange: suspend () -> Unit,
) {
    private val client = HttpClient(OkHttp) {
        install(WebSockets)
    }
    /**
     * The reconnect loop launched by start; start cancels any previous loop before assigning a new
     * one.
     */
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                try {
                    listenLoop()
                } catch (t: Throwable) {
                    // Every failure is only logged here, so a dropped socket or failed join leads
                    // to a retry rather than ending the loop.
                    DiagnosticLog.w("realtime", "connection error", t)
                }
                // Waits 5 s after each failure before reconnecting; because this delay lies
                // outside the try, a cancelled job throws here and the loop ends.
                delay(5_000)
            }
        }
    }

    fun stop() {
        // Only cancels the loop; the HttpClient is kept, so start can be called again later.
        job?.cancel()
    }

    private suspend fun listenLoop() {
        val wsUrl = supabaseUrl.trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val url = "$wsUrl/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        val session = client.webSocketSession(url)
        // The server drops a socket that sends no heartbeat within its timeout, so one goes out
        // every 30 s until this connection ends.
        val heartbeat = CoroutineScope(currentCoroutineContext()).launch {
            while (true) {
                delay(30_000)
                // Send failures are swallowed, so the heartbeat stops only when it is cancelled in
                // the catch below.
                runCatching { session.send(Frame.Text("""{"topic":"phoenix","event":"heartbeat","payload":{},"ref":"hb"}""")) }
            }
        }
        // Each join takes the next ref, so the five joins below send refs 1 to 5 as strings.
        var ref = 0
        suspend fun join(topic: String, table: String, filter: String) {
            ref += 1
            val payload = buildJsonObject {
                putJsonObject("config") {
                    putJsonObject("broadcast") { put("self", false) }
                    putJsonObject("presence") { put("key", "") }
                    putJsonArray("postgres_changes") {
                        addJsonObject {
                            put("event", "*")
                            put("schema", "public")
                            put("table", table)
                            put("filter", filter)
                        }
                    }
                }
                // The same anon key sent in the URL is also passed as the channel access token.
                put("access_token", anonKey)
            }
            val msg = buildJsonObject {
                put("topic", "realtime:$topic")
                put("event", "phx_join")
                put("payload", payload)
                put("ref", ref.toString())
            }
            session.send(Frame.Text(msg.toString()))
        }
        try {
            join("screen-$screenId", "screens", "id=eq.$screenId")
            join("assign-$screenId", "screen_playlists", "screen_id=eq.$screenId")
            join("sched-$screenId", "playlist_schedules", "screen_id=eq.$screenId")
            join("alerts-$screenId", "screen_alerts", "screen_id=eq.$screenId")
            join("admin-msgs-$screenId", "screen_messages", "screen_id=eq.$screenId")
            DiagnosticLog.i("realtime", "Subscribed screen=$screenId")
            // Runs until receive() throws (e.g. the channel is closed); the error is rethrown to the reconnect loop.
            while (true) {
                // receive suspends until a frame arrives; onChange runs inline, so no further
                // frames are read until it returns.
                when (val frame = session.incoming.receive()) {
                    is Frame.Text -> {
                        val t = frame.readText()
                        // This is a plain substring test on the raw text, not parsed JSON, so
                        // every text frame containing any of these markers triggers onChange, once
                        // per frame.
                        if (t.contains("postgres_changes") ||
                            t.contains("\"UPDATE\"") ||
                            t.contains("\"INSERT\"")
                        ) {
                            onChange()
                        }
                    }
                    else -> Unit
                }
            }
        } catch (e: Throwable) {
            // Closes the socket before rethrowing, so the next retry opens a fresh session instead
            // of leaving this one open. A failed join ends up here too.
            heartbeat.cancel()
            // A failure while closing is ignored, so the original error is the one rethrown.
            runCatching { session.close() }
            throw e
        }
    }
}
