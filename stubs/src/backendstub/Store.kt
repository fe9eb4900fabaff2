// Stand-in for the Supabase back end and the web API used by the player, for local runs and tests.
// This file holds the in-memory tables and the PostgREST-like query logic.
package backendstub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Tables the player and the admin side use; any other name is answered 404. */
val TABLES = listOf(
    "screens", "screen_playlists", "playlist_schedules", "screen_alerts", "playlists", "playlist_items",
    "media_assets", "creations", "screen_messages", "profiles", "news_posts", "center_photos",
    "alert_read_receipts", "playlist_read_receipts",
)

/**
 * Defaults the database gives columns left out of an insert, for the columns the player selects by
 * name and can't read as null. A foreign key left out is null, so its embed reads null too.
 */
private val COLUMN_DEFAULTS: Map<String, Map<String, JsonElement>> = mapOf(
    "playlist_items" to mapOf(
        "position" to JsonPrimitive(0), "duration_seconds" to JsonPrimitive(10), "muted" to JsonPrimitive(false),
        "asset_id" to JsonNull, "creation_id" to JsonNull,
    ),
    "news_posts" to mapOf("pinned" to JsonPrimitive(false)),
)

/** A request the store refuses; [status] is the HTTP status to answer with. */
class QueryError(val status: Int, message: String) : Exception(message)

/** One row change, as sent to realtime subscribers. [type] is INSERT, UPDATE or DELETE. */
data class Change(val table: String, val type: String, val record: JsonObject?, val oldRecord: JsonObject?)

/** Text of a JSON value as PostgREST filters see it: strings unquoted, numbers and booleans as written. */
fun jsonText(e: JsonElement): String = if (e is JsonPrimitive) e.content else e.toString()

private fun instantOf(s: String): Instant? =
    if (s.length < 20 || s[4] != '-' || s[10] != 'T') null else runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()

/** Numbers compare as numbers, ISO instants as instants, anything else (dates, "HH:mm:ss", booleans) as text. */
fun compareText(a: String, b: String): Int {
    val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
    if (x != null && y != null) return x.compareTo(y)
    val i = instantOf(a); val j = instantOf(b)
    if (i != null && j != null) return i.compareTo(j)
    return a.compareTo(b)
}

/** One filter `col=op.value`: eq, neq, gt, gte, lt, lte, in.(a,b) and is.null|true|false. */
class Filter(val column: String, private val op: String, private val args: List<String?>) {
    fun matches(row: JsonObject): Boolean {
        val v = row[column]?.takeUnless { it is JsonNull }?.let(::jsonText)
        if (op == "is") return if (args[0] == null) v == null else v != null && v == args[0]
        if (v == null) return false
        val c = { i: Int -> compareText(v, args[i]!!) }
        return when (op) {
            "eq" -> c(0) == 0
            "neq" -> c(0) != 0
            "gt" -> c(0) > 0
            "gte" -> c(0) >= 0
            "lt" -> c(0) < 0
            "lte" -> c(0) <= 0
            else -> args.indices.any { c(it) == 0 } // in
        }
    }

    companion object {
        fun parse(column: String, expr: String): Filter {
            val op = expr.substringBefore('.', "")
            val arg = expr.substringAfter('.', "")
            return when (op) {
                "eq", "neq", "gt", "gte", "lt", "lte" -> Filter(column, op, listOf(arg))
                "is" -> Filter(column, op, listOf(arg.takeUnless { it == "null" }))
                "in" -> {
                    if (!arg.startsWith("(") || !arg.endsWith(")")) throw QueryError(400, "in filter needs a list: $column=$expr")
                    Filter(column, op, arg.substring(1, arg.length - 1).split(',').map { it.trim().removeSurrounding("\"") })
                }
                else -> throw QueryError(400, "unsupported filter \"$column=$expr\"")
            }
        }

        /** Parses `col=op.value` as written in a realtime join's `filter`. */
        fun parse(expr: String): Filter = parse(expr.substringBefore('='), expr.substringAfter('=', ""))
    }
}

/** One `order` term: `col`, `col.asc` or `col.desc`, optionally `.nullsfirst`; nulls go last otherwise. */
class Order(val column: String, val desc: Boolean, val nullsFirst: Boolean) {
    companion object {
        fun parse(term: String): Order {
            val parts = term.trim().split('.')
            return Order(parts[0], "desc" in parts, "nullsfirst" in parts)
        }
    }
}

/** A `select` item: a column (or `*`), or an embedded relation `alias:table!fk(fields)`. */
sealed interface Field
data class Column(val name: String) : Field
data class Embed(val alias: String, val table: String, val fkHint: String?, val fields: List<Field>) : Field

fun parseSelect(s: String): List<Field> = splitTopLevel(s).map { item ->
    val open = item.indexOf('(')
    if (open < 0) return@map Column(item)
    if (!item.endsWith(")")) throw QueryError(400, "bad select item \"$item\"")
    val head = item.substring(0, open)
    val target = head.substringAfter(':')
    Embed(
        alias = head.substringBefore(':').substringBefore('!'),
        table = target.substringBefore('!'),
        fkHint = target.substringAfter('!', "").ifEmpty { null },
        fields = parseSelect(item.substring(open + 1, item.length - 1)),
    )
}

private fun splitTopLevel(s: String): List<String> {
    val out = mutableListOf<String>(); var depth = 0; var start = 0
    s.forEachIndexed { i, ch ->
        when (ch) {
            '(' -> depth++
            ')' -> depth--
            ',' -> if (depth == 0) { out += s.substring(start, i); start = i + 1 }
        }
    }
    out += s.substring(start)
    return out.map { it.trim() }.filter { it.isNotEmpty() }
}

/**
 * The in-memory database: table name -> rows as JSON objects, in insertion order. No schema: a
 * missing column reads as null, unless [COLUMN_DEFAULTS] fills it on insert. All access is
 * synchronized; every insert, update and delete is passed to the subscribers (the realtime
 * sockets) while the lock is held, so they see changes in order.
 */
class Store(seed: JsonObject = JsonObject(emptyMap())) {
    private val tables: Map<String, MutableList<JsonObject>> = TABLES.associateWith { mutableListOf() }
    private val listeners = CopyOnWriteArrayList<(Change) -> Unit>()

    init {
        seed.forEach { (name, rows) -> table(name).addAll(rows.jsonArray.map { withDefaults(name, it.jsonObject) }) }
    }

    fun hasTable(name: String) = name in tables

    private fun table(name: String) =
        tables[name] ?: throw QueryError(404, "Could not find the table 'public.$name' in the schema cache")

    /** Snapshot of all rows of a table (for tests). */
    @Synchronized fun rows(table: String): List<JsonObject> = table(table).toList()

    /** Registers a change listener; close the result to unregister. */
    fun subscribe(listener: (Change) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    @Synchronized fun select(
        table: String,
        filters: List<Filter> = emptyList(),
        fields: List<Field> = listOf(Column("*")),
        orders: List<Order> = emptyList(),
        limit: Int? = null,
        offset: Int = 0,
    ): List<JsonObject> {
        var rows = table(table).filter { row -> filters.all { it.matches(row) } }
        if (orders.isNotEmpty()) rows = rows.sortedWith(comparatorOf(orders))
        return rows.drop(offset).take(limit ?: Int.MAX_VALUE).map { project(it, fields) }
    }

    @Synchronized fun insert(table: String, rows: List<JsonObject>): List<JsonObject> {
        val target = table(table)
        return rows.map { withDefaults(table, it) }.onEach { target += it; emit(Change(table, "INSERT", it, null)) }
    }

    /** Merges [patch] into every matching row; [notify] false keeps the change from realtime subscribers. */
    @Synchronized fun update(table: String, filters: List<Filter>, patch: JsonObject, notify: Boolean = true): List<JsonObject> {
        val target = table(table)
        return target.indices.filter { i -> filters.all { it.matches(target[i]) } }.map { i ->
            val old = target[i]
            JsonObject(old + patch).also { target[i] = it; if (notify) emit(Change(table, "UPDATE", it, old)) }
        }
    }

    @Synchronized fun delete(table: String, filters: List<Filter>): List<JsonObject> {
        val target = table(table)
        val gone = target.filter { row -> filters.all { it.matches(row) } }
        target.removeAll(gone)
        gone.forEach { emit(Change(table, "DELETE", null, it)) }
        return gone
    }

    private fun emit(change: Change) = listeners.forEach { it(change) }

    /** Fills `id` (a UUID) and `created_at` (now) when absent or null, and [COLUMN_DEFAULTS] when absent, as the database would. */
    private fun withDefaults(table: String, row: JsonObject): JsonObject {
        val out = (COLUMN_DEFAULTS[table].orEmpty() + row).toMutableMap()
        if (out["id"] == null || out["id"] is JsonNull) out["id"] = JsonPrimitive(UUID.randomUUID().toString())
        if (out["created_at"] == null || out["created_at"] is JsonNull) out["created_at"] = JsonPrimitive(Instant.now().toString())
        return JsonObject(out)
    }

    private fun comparatorOf(orders: List<Order>): Comparator<JsonObject> = Comparator { a, b ->
        for (o in orders) {
            val x = a[o.column]?.takeUnless { it is JsonNull }
            val y = b[o.column]?.takeUnless { it is JsonNull }
            val c = when {
                x == null && y == null -> 0
                x == null -> if (o.nullsFirst) -1 else 1
                y == null -> if (o.nullsFirst) 1 else -1
                else -> compareText(jsonText(x), jsonText(y)).let { if (o.desc) -it else it }
            }
            if (c != 0) return@Comparator c
        }
        0
    }

    /** Picks the requested columns and resolves embedded relations (see [embed]). */
    private fun project(row: JsonObject, fields: List<Field>): JsonObject = buildJsonObject {
        for (f in fields) when (f) {
            is Column -> if (f.name == "*") row.forEach { (k, v) -> put(k, v) } else put(f.name, row[f.name] ?: JsonNull)
            is Embed -> put(f.alias, embed(row, f))
        }
    }

    /**
     * Foreign-key convention (there is no schema): for `alias:target(...)` the parent row's column
     * `<fkHint>`, else `<alias>_id`, else `<target singular>_id` (target minus its trailing "s"),
     * whichever the parent row has, points at `target.id` and embeds one object (null when the
     * column is null or nothing matches). So playlist_items `asset:media_assets(...)` reads
     * `asset_id`, and `creations(...)` reads `creation_id`. A parent row with none of those columns
     * reads null too.
     */
    private fun embed(row: JsonObject, e: Embed): JsonElement {
        val target = table(e.table)
        val fk = listOfNotNull(e.fkHint, "${e.alias}_id", "${e.table.removeSuffix("s")}_id").firstOrNull { it in row }
        val key = fk?.let { row[it] }?.takeUnless { it is JsonNull } ?: return JsonNull
        val hit = target.firstOrNull { it["id"]?.let(::jsonText) == jsonText(key) } ?: return JsonNull
        return project(hit, e.fields)
    }
}

