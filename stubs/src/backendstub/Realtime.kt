// Stand-in for the Supabase back end and the web API used by the player, for local runs and tests.
// This file holds the Phoenix-style realtime socket (/realtime/v1/websocket).
package backendstub

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** One `postgres_changes` entry of a join: a table, an event (`*`, INSERT, UPDATE, DELETE) and an optional filter. */
private class Subscription(val table: String, val event: String, val filter: Filter?) {
    fun wants(c: Change) = c.table == table && (event == "*" || event == c.type) &&
        (filter == null || listOfNotNull(c.record, c.oldRecord).any { filter.matches(it) })
}

/**
 * Frames are `{"topic","event","payload","ref"}` (protocol vsn 1.0.0). `phx_join` registers the
 * join's postgres_changes entries under its topic and is answered `phx_reply` ok with an empty
 * response (the player treats any frame naming postgres_changes, "UPDATE" or "INSERT" as a change,
 * so replies never carry those words); `phx_leave` drops the topic; `heartbeat` is answered ok.
 * A change to a row (the record, or for updates and deletes the old record, matching the filter)
 * is pushed to each topic that wants it as a `postgres_changes` event.
 */
fun Route.realtime(store: Store) = webSocket("/realtime/v1/websocket") {
    if (call.request.queryParameters["apikey"].isNullOrBlank()) {
        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "apikey query parameter required"))
        return@webSocket
    }
    val out = Channel<String>(Channel.UNLIMITED)
    val topics = ConcurrentHashMap<String, List<Subscription>>()
    val writer = launch { for (text in out) send(Frame.Text(text)) }
    val subscription = store.subscribe { change ->
        topics.forEach { (topic, subs) -> if (subs.any { it.wants(change) }) out.trySend(changeFrame(topic, change)) }
    }
    try {
        for (frame in incoming) {
            if (frame !is Frame.Text) continue
            val msg = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
            val topic = msg["topic"]?.jsonPrimitive?.contentOrNull ?: continue
            val ref = msg["ref"] ?: JsonNull
            when (msg["event"]?.jsonPrimitive?.contentOrNull) {
                "phx_join" -> {
                    val subs = runCatching { parseJoin(msg["payload"]) }
                    subs.onSuccess { topics[topic] = it }
                    out.trySend(reply(topic, ref, subs.exceptionOrNull()?.message))
                }
                "phx_leave" -> { topics.remove(topic); out.trySend(reply(topic, ref, null)) }
                "heartbeat" -> out.trySend(reply(topic, ref, null))
                else -> Unit // access_token, broadcast, presence: ignored
            }
        }
    } finally {
        subscription.close()
        out.close()
        writer.cancel()
    }
}

private fun parseJoin(payload: JsonElement?): List<Subscription> {
    val entries = (payload as? JsonObject)?.get("config")?.jsonObject?.get("postgres_changes")?.jsonArray ?: return emptyList()
    return entries.map { e ->
        val o = e.jsonObject
        val table = o["table"]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("a change subscription needs a table")
        if (!TABLES.contains(table)) throw IllegalArgumentException("unknown table $table")
        val filter = o["filter"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        Subscription(table, o["event"]?.jsonPrimitive?.contentOrNull ?: "*", filter?.let { Filter.parse(it) })
    }
}

private fun reply(topic: String, ref: JsonElement, error: String?) = buildJsonObject {
    put("topic", topic)
    put("event", "phx_reply")
    putJsonObject("payload") {
        put("status", if (error == null) "ok" else "error")
        putJsonObject("response") { if (error != null) put("reason", error) }
    }
    put("ref", ref)
}.toString()

private fun changeFrame(topic: String, c: Change) = buildJsonObject {
    put("topic", topic)
    put("event", "postgres_changes")
    putJsonObject("payload") {
        putJsonObject("data") {
            put("schema", "public")
            put("table", c.table)
            put("commit_timestamp", Instant.now().toString())
            put("type", c.type)
            put("record", c.record ?: JsonObject(emptyMap()))
            put("old_record", c.oldRecord ?: JsonObject(emptyMap()))
        }
    }
    put("ref", JsonNull)
}.toString()
