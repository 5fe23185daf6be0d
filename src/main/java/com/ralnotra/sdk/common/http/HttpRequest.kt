package com.ralnotra.sdk.common.http

/**
 * One request to the server: [url] may be left "" for the API client to fill from its path.
 * A transport failure or a server error (5xx) is tried again up to [retryCount] more times.
 */
class HttpRequest(val method: String, var url: String, val retryCount: Int = 0) {
    val headers = LinkedHashMap<String, String>()

    /** Sends [body] off the main thread; [fn] gets the response or the error on the HTTP thread. */
    fun send(body: ByteArray?, fn: (HttpError?, HttpResponse?) -> Unit) = HttpUtils.send(this, body, fn)
}

/** What an API call sends besides its parameters: the body's kind and its content. */
class HttpRequestBody(val kind: Any?, val content: Any?)

/** A failed request: the HTTP status, or -1 when no answer came. */
class HttpError(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause)
