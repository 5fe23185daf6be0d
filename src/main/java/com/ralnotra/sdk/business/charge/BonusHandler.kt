/*
 * Fetches pending bonus orders from the server and turns each one into an OrderTransaction that is
 * handed to a ChargeNotifier. requestBonus first registers an EventBus handler and then sends the
 * request. The HTTP callback validates the decoded payload and posts either the list or null to
 * that handler id. The handler checks that the user is unchanged, notifies each order and posts a
 * ChargeBonus success or failure event, which the observer set up in reset logs.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpError
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.HttpResponse
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields

internal class BonusHandler {

    /** Subscribes a logger for ChargeBonus results on the task executor. */
    fun reset() {
        TaskExecutor.post {
            EventBus.observe(LifecycleEvent.ChargeBonus.ordinal) { ret: Int, _: String, _: Any? ->
                AppLogger.info { "HandlerBonus ret - $ret" }
            }
        }
    }

    /** Fetches pending bonus orders and hands each of them to [notify]. */
    fun requestBonus(notify: ChargeNotifier) {
        // The uid is captured at request time, and the handler compares it with the uid at
        // response time, so orders are never applied to a different or logged-out user.
        val uid = AdConfig.user.uid()
        // The handler receives either the validated decoded list or null; null means a transport
        // or parse failure and produces a ChargeBonus failure event.
        val handlerId = EventBus.register { _: Int, list: List<String>?, _: EventHandlerContext ->
            val current = AdConfig.user.uid()
            if (current != null && current.isNotEmpty() && current == uid) {
                if (list == null) {
                    EventBus.post(
                        LifecycleEvent.ChargeBonus.ordinal,
                        0,
                        AdStatus.Fail.ordinal,
                    )
                } else {
                    // list[0] is the server time checked in the callback, followed by (sn,
                    // productId) pairs; e.g. [t, s1, p1, s2, p2] gives i = 1 and 3. The odd-size
                    // check in the callback keeps i + 1 in range.
                    if (list.size > 1) {
                        for (i in 1 until list.size step 2) {
                            val sn = list[i]
                            val productId = list[i + 1]
                            AppLogger.debug { "HandlerBonus orderSn=$sn, product=$productId" }
                            val order = OrderTransaction(sn, productId)
                            // The request is built with the current uid, which equals the captured
                            // one on this path.
                            val request = order.buildRequest(current)
                            order.applyResult(request)
                            notify.notify(order, request)
                        }
                    }
                    // Success is posted even when the list held only the time and no orders.
                    EventBus.post(
                        LifecycleEvent.ChargeBonus.ordinal,
                        1,
                        AdStatus.Success.ordinal,
                    )
                }
            } else {
                ErrorReporter.report(ErrorReport("HandlerBonus uid changed"))
                EventBus.post(
                    LifecycleEvent.ChargeBonus.ordinal,
                    0,
                    AdStatus.Fail.ordinal,
                )
            }
        }
        val req = HttpRequest("POST", AdConfig.buildUrl(AdConfig.settings().apiHost, "/sdk/api/bonus"))
        ChargeApi.request(
            req,
            emptyMap(),
            6,
            {
                    error: HttpError?, httpResponse: HttpResponse?, map: Map<String, Any> ->
                if (error != null) {
                    // Transport errors go to the handler as null, so it posts the failure event.
                    EventBus.post(handlerId, null)
                } else {
                    try {
                        // A missing response or JSON body throws here and ends in the catch below,
                        // like every other validation failure.
                        val responseBody = httpResponse!!.json()!!
                        val jsonResponse = (JsonFields.getJsonObject(responseBody, "content")
                            ?: throw Exception("content empty")).let {
                            JsonFields.getString(it, "data")
                                ?: throw Exception("content[data] empty")
                        }
                        val response = ChargeApi.decode(jsonResponse)
                        AppLogger.debug { "HandlerBonus - $response" }
                        if (response.size % 2 != 1) {
                            throw Exception("content[data] not odd")
                        }
                        // The first element must equal the "time" entry of map, which ties the
                        // reply to this request.
                        if (response[0] != map["time"]) {
                            throw Exception("content[data] time invalid")
                        }
                        EventBus.post(handlerId, response)
                    } catch (cause: Throwable) {
                        ErrorReporter.report(
                            ErrorFormatter.format(cause, "HandlerBonus resp err"),
                        )
                        EventBus.post(handlerId, null)
                    }
                }
                Unit
            },
        )
    }
}
