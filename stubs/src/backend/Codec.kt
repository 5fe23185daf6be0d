// Part of the backend server stand-in: JSON helpers and the list encoding of `content.data`.
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object Codec {
    val json = Json { ignoreUnknownKeys = true }

    /** A parameter value as text: strings as they are, anything else as JSON. */
    fun text(e: JsonElement): String = if (e is JsonPrimitive && e.isString) e.content else e.toString()

    fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to element(x) })
        is Iterable<*> -> JsonArray(v.map { element(it) })
        else -> JsonPrimitive(v.toString())
    }

    /** Encodes the list a caller splits out of `content.data` (first item: the request's time echo). */
    fun list(items: List<Any?>): String = JsonArray(items.map { JsonPrimitive(it?.toString() ?: "") }).toString()

    fun obj(s: String?): JsonObject? = s?.let { runCatching { json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
}
