package com.ralnotra.sdk.common.http

import com.ralnotra.sdk.common.util.ErrorFormatter

/** A server answer: its status and body text. */
class HttpResponse(val code: Int, val text: String) {
    private val parsed by lazy { ErrorFormatter.parseJson(text) }

    /** The body as a JSON object, or null when it is not one. */
    fun json() = parsed
}
