/* Reading fields of kotlinx.serialization JSON objects, as the server's answers are read. */
package com.ralnotra.sdk.common.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

private fun JsonObject.primitive(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.getJsonObject(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.jsonObjectOrNull(key: String): JsonObject? = getJsonObject(key)
fun JsonObject.optObject(key: String): JsonObject? = getJsonObject(key)

/** The field's text: a string's content or a number's or boolean's literal; null when absent or not a value. */
fun JsonObject.getString(key: String): String? = primitive(key)?.content
fun JsonObject.stringOrNull(key: String): String? = getString(key)
fun JsonObject.optString(key: String): String? = getString(key)

/** The field as a number, also when the server sent it as a numeric string. */
fun JsonObject.getLong(key: String): Long? = primitive(key)?.longOrNull
fun JsonObject.getLongOrDefault(key: String, default: Long): Long = getLong(key) ?: default
fun JsonObject.optLong(key: String): Long? = getLong(key)
/** true/false, or a number that is not 0. */
fun JsonObject.optBoolean(key: String): Boolean? = primitive(key)?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } }

/** A value as text: a primitive's content, an object or array as JSON, null for JSON null. */
fun JsonElement.jsonElementToString(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}
