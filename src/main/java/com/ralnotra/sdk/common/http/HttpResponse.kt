package com.ralnotra.sdk.common.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** A server answer: its status and body text. */
class HttpResponse(val code: Int, val text: String) {
    private val parsed by lazy {
        try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        }
    }

    /** The body as a JSON object, or null when it is not one. */
    fun json(): JsonObject? = parsed
}
