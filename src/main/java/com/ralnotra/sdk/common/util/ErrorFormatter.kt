package com.ralnotra.sdk.common.util

import com.ralnotra.sdk.common.ErrorReport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Turns failures into reports and text into JSON objects without throwing. */
object ErrorFormatter {
    /** A report named [tag] that carries [t] as its cause. */
    fun format(t: Throwable, tag: String): ErrorReport = ErrorReport(tag, t.message ?: t.javaClass.name, t)

    /** [text] as a JSON object, or null when it is not one. */
    fun parseJson(text: String): JsonObject? = try {
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: Exception) {
        null
    }
}
