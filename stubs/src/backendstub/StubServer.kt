// Stand-in for the Supabase back end and the web API used by the player, for local runs and tests.
// This file holds the entry points and the HTTP routes (REST, RPC, storage, RSS, realtime).
package backendstub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant

/** A running stub: the bound [port], the live [store] (tests may read or change it) and [stop]. */
class StubHandle internal constructor(val port: Int, val store: Store, private val server: EmbeddedServer<*, *>) {
    val baseUrl: String get() = "http://localhost:$port"
    fun stop() = server.stop(100, 1_000)
}

/** Args: port [seedFile] [mediaDir] [host]; defaults 54321, stubs/seed.json, stubs/media, 127.0.0.1. */
fun main(args: Array<String>) {
    val handle = startStubServer(
        port = args.getOrNull(0)?.toInt() ?: 54321,
        seed = File(args.getOrNull(1) ?: "stubs/seed.json"),
        media = File(args.getOrNull(2) ?: "stubs/media"),
        host = args.getOrNull(3) ?: "127.0.0.1",
    )
    println("stub listening on http://localhost:${handle.port}")
    Runtime.getRuntime().addShutdownHook(Thread { handle.stop() })
    Thread.currentThread().join()
}

/** Starts the stub seeded from [seed] (table name -> array of rows) and serving files from [media]. Port 0 picks a free port. */
fun startStubServer(port: Int, seed: File, media: File, host: String = "127.0.0.1"): StubHandle {
    require(seed.isFile) { "seed file not found: ${seed.absolutePath}" }
    val store = Store(Json.parseToJsonElement(seed.readText()).jsonObject)
    val server = embeddedServer(CIO, port = port, host = host) {
        install(WebSockets)
        routing {
            route("/rest/v1/{table}") {
                get { call.rest(store) { t, q -> call.respondJson(JsonArray(store.select(t, q.filters(), parseSelect(q["select"] ?: "*"), q.orders(), q["limit"]?.toInt(), q["offset"]?.toInt() ?: 0))) } }
                post { call.rest(store) { t, _ -> call.answer(store.insert(t, call.bodyRows()), HttpStatusCode.Created, HttpStatusCode.Created) } }
                patch { call.rest(store) { t, q -> call.answer(store.update(t, q.filters(), call.bodyJson().jsonObject), HttpStatusCode.OK, HttpStatusCode.NoContent) } }
                delete { call.rest(store) { t, q -> call.answer(store.delete(t, q.filters()), HttpStatusCode.OK, HttpStatusCode.NoContent) } }
            }
            post("/rest/v1/rpc/{fn}") { call.rest(store) { fn, _ -> call.rpc(store, fn) } }
            get("/storage/v1/object/media/{path...}") { call.serveMedia(media, call.parameters.getAll("path")?.joinToString("/")) }
            get("/storage/v1/object/public/media/{path...}") { call.serveMedia(media, call.parameters.getAll("path")?.joinToString("/")) }
            get("/api/public/storage") { call.serveMedia(media, call.request.queryParameters["path"]) }
            get("/api/public/rss") { call.rss() }
            realtime(store)
        }
    }.start(wait = false)
    val bound = runBlocking { server.engine.resolvedConnectors().first().port }
    return StubHandle(bound, store, server)
}

private val RESERVED = setOf("select", "order", "limit", "offset", "columns", "on_conflict", "apikey")

private fun Parameters.filters(): List<Filter> =
    entries().filter { it.key !in RESERVED }.flatMap { (col, exprs) -> exprs.map { Filter.parse(col, it) } }

private fun Parameters.orders(): List<Order> = getAll("order").orEmpty().flatMap { it.split(',') }.map(Order::parse)

/** Checks the apikey (header or query, any non-blank value) and turns store errors into PostgREST-like JSON errors. */
private suspend fun ApplicationCall.rest(store: Store, block: suspend (String, Parameters) -> Unit) {
    if (request.headers["apikey"].isNullOrBlank() && request.queryParameters["apikey"].isNullOrBlank()) {
        return respondError(401, "No API key found in request", "No `apikey` request header or url param was found.")
    }
    val name = parameters["table"] ?: parameters["fn"]!!
    try {
        if (parameters["table"] != null && !store.hasTable(name)) throw QueryError(404, "Could not find the table 'public.$name' in the schema cache")
        block(name, request.queryParameters)
    } catch (e: QueryError) {
        respondError(e.status, e.message ?: "error")
    } catch (e: IllegalArgumentException) { // bad JSON body, non-object rows, bad limit
        respondError(400, e.message ?: "bad request")
    }
}

/** `Prefer: return=representation` answers the rows with [withRows]; otherwise an empty [without]. */
private suspend fun ApplicationCall.answer(rows: List<JsonObject>, withRows: HttpStatusCode, without: HttpStatusCode) =
    if (request.headers.getAll("Prefer").orEmpty().any { "return=representation" in it }) respondJson(JsonArray(rows), withRows)
    else respond(without)

private suspend fun ApplicationCall.bodyJson(): JsonElement = Json.parseToJsonElement(receiveText())

private suspend fun ApplicationCall.bodyRows(): List<JsonObject> = when (val body = bodyJson()) {
    is JsonArray -> body.map { it.jsonObject }
    else -> listOf(body.jsonObject)
}

/**
 * `screen_heartbeat(_device_id)` sets the screen's last_seen_at. It is not pushed to realtime
 * subscribers: the player heartbeats at the start of every sync and re-syncs on every change,
 * so a pushed heartbeat would make it sync in a loop.
 */
private suspend fun ApplicationCall.rpc(store: Store, fn: String) {
    if (fn != "screen_heartbeat") throw QueryError(404, "Could not find the function public.$fn in the schema cache")
    val device = bodyJson().jsonObject["_device_id"]?.jsonPrimitive?.contentOrNull ?: throw QueryError(400, "_device_id is required")
    val now = buildJsonObject { put("last_seen_at", Instant.now().toString()) }
    store.update("screens", listOf(Filter("device_id", "eq", listOf(device))), now, notify = false)
    respond(HttpStatusCode.NoContent)
}

/** Serves a file under [root]; `..` segments are refused, the content type follows the extension. */
private suspend fun ApplicationCall.serveMedia(root: File, path: String?) {
    val rel = path?.trim('/').orEmpty()
    if (rel.isEmpty() || rel.split('/', '\\').any { it == ".." }) return respondError(400, "invalid path")
    val file = File(root, rel)
    if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) return respondError(404, "Object not found")
    respondFile(file)
}

/**
 * `{"items":[{"title","link"}]}` from an RSS or Atom feed. There is no internet here, so only
 * feeds on this machine (localhost, 127.0.0.1) are fetched; any other URL or failure answers
 * no items plus an "error" text, as the real API does when a feed can't be read.
 */
private suspend fun ApplicationCall.rss() {
    val url = request.queryParameters["url"].orEmpty()
    val limit = request.queryParameters["limit"]?.toIntOrNull() ?: 10
    val items = runCatching {
        val uri = URI(url)
        require(uri.scheme in setOf("http", "https") && uri.host in setOf("localhost", "127.0.0.1")) { "feed not reachable from the stub: $url" }
        val xml = withContext(Dispatchers.IO) {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
            client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString()).body()
        }
        Regex("<(item|entry)[\\s>][\\s\\S]*?</\\1>").findAll(xml).take(limit).map { m ->
            fun tag(name: String) = Regex("<$name[^>]*>([\\s\\S]*?)</$name>").find(m.value)?.groupValues?.get(1)
                ?.replace("<![CDATA[", "")?.replace("]]>", "")?.trim()
            tag("title").orEmpty() to (tag("link") ?: Regex("<link[^>]*href=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1))
        }.toList()
    }
    respondJson(buildJsonObject {
        putJsonArray("items") { items.getOrDefault(emptyList()).forEach { (t, l) -> addJsonObject { put("title", t); put("link", l) } } }
        items.exceptionOrNull()?.let { put("error", it.message ?: it.toString()) }
    })
}

private suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

private suspend fun ApplicationCall.respondError(status: Int, message: String, hint: String? = null) =
    respondJson(buildJsonObject {
        put("message", message)
        put("details", null as String?)
        put("hint", hint)
    }, HttpStatusCode.fromValue(status))
