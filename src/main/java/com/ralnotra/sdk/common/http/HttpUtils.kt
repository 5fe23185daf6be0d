/*
 * Runs each HttpRequest as a blocking exchange on a pool of four daemon threads, and also encodes
 * query text as UTF-8. send tries the request up to retryCount plus one times. The first 2xx
 * response goes to the callback at once. A 4xx ends the tries, while a 5xx or IOException is
 * logged and tried again after one second. The callback then gets the last error.
 */
package com.ralnotra.sdk.common.http

import com.ralnotra.sdk.common.logger.AppLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

object UrlCodec {
    /** [text] encoded for a URL's query, as UTF-8. */
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}

/** Runs requests over HttpURLConnection on a small pool of their own. */
object HttpUtils {
    private val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "flow998-http").also { it.isDaemon = true } }

    fun encode(text: String): String = UrlCodec.encode(text)

    internal fun send(request: HttpRequest, body: ByteArray?, fn: (HttpError?, HttpResponse?) -> Unit) {
        pool.execute {
            var error: HttpError? = null
            // With retryCount 2 there are three attempts, 0 to 2, and no sleep follows the last.
            for (attempt in 0..request.retryCount) {
                try {
                    val response = open(request, body)
                    // return@execute ends the worker's task here, so fn is called only once.
                    if (response.code in 200..299) return@execute fn(null, response)
                    error = HttpError(response.code, "http ${response.code}")
                    // A 4xx is final and is not tried again.
                    if (response.code < 500) break
                } catch (e: IOException) {
                    error = HttpError(-1, e.message ?: e.javaClass.name, e)
                }
                AppLogger.debug { "http fail,${request.url},attempt=$attempt,${error?.message}" }
                if (attempt < request.retryCount) Thread.sleep(1000L)
            }
            fn(error, null)
        }
    }

    private fun open(request: HttpRequest, body: ByteArray?): HttpResponse {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.method
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // From 400 up the body is read from errorStream, and a null stream gives empty text.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpResponse(code, text)
        } finally {
            conn.disconnect()
        }
    }
}
