package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.currentServer
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.AppLogger

/** Sends the SDK's analytics events to the backend. */
object AnalyticsSender {
    const val EVENT_PATH = "/flowsdk/event"

    /** Posts [data] with the common params to [baseUrl] + [path]. */
    fun send(baseUrl: String, path: String, data: Map<String, Any?>, retryCount: Int = 0) {
        ApiClient.request(HttpRequest("POST", baseUrl + path, retryCount), data, 7) { e, _, _ ->
            if (e != null) AppLogger.info { "event $path failed: $e" }
        }
    }

    /** Posts [event] with [data] to the backend's event route. */
    fun send(event: String, data: Map<String, Any?>) =
        send(currentServer().baseUrl(), EVENT_PATH, mapOf("event" to event, "data" to data))

    /** [send], and the same event to Firebase Analytics. */
    fun track(event: String, data: Map<String, Any?>) {
        send(event, data)
        PushManager.get().log(event, data)
    }
}

/** Posts [data] to the backend's [path], tried [retryCount] more times on failure. */
fun AnalyticsSender.postEvent(path: String, data: Map<String, Any?>, retryCount: Int = 0) =
    send(currentServer().baseUrl(), path, data, retryCount)

/** Logs [event] to Firebase Analytics. */
fun AnalyticsSender.reportEvent(event: String, data: Map<String, Any?>) = PushManager.get().log(event, data)
