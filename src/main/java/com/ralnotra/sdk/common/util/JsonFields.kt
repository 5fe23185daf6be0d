package com.ralnotra.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Field access on parsed JSON for the callers that pass the object in. */
object JsonFields {
    fun getJsonObject(obj: JsonObject, key: String): JsonObject? = obj.getJsonObject(key)
    fun getString(obj: JsonObject, key: String): String? = obj.getString(key)
    fun optString(obj: JsonObject, key: String): String? = obj.getString(key)
    fun string(obj: JsonObject, key: String, default: String): String = obj.getString(key) ?: default
    fun long(obj: JsonObject, key: String, default: Long): Long = obj.getLongOrDefault(key, default)

    /** The text of a JSON string; null for any other kind of value. */
    fun stringOrNull(value: JsonElement): String? = (value as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun toJson(map: Map<String, String>): JsonObject = JsonObject(map.mapValues { JsonPrimitive(it.value) })

    /** A JSON value as a plain Kotlin one: String, Boolean, Long, Double, Map, List or null. */
    fun toValue(value: JsonElement): Any? = when (value) {
        is JsonNull -> null
        is JsonPrimitive -> if (value.isString) value.content
        else value.booleanOrNull ?: value.longOrNull ?: value.doubleOrNull ?: value.content
        is JsonObject -> value.mapValues { toValue(it.value) }
        is JsonArray -> value.map { toValue(it) }
    }
}
