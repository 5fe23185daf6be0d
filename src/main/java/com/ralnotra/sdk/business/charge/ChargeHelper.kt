/*
 * Fetches the server's list of unfinished charge orders and delivers it as ChargeTransaction lists
 * over the EventBus. The companion's start begins a 30-second poll that requests
 * LifecycleEvent.ChargeUnfinish and reposts any list as LifecycleEvent.ChargeTransactions. query
 * checks a single order: it either reports a pending charge and arms the poller, or forwards the
 * transactions. queryUnfinish performs the HTTP call and validates the response, then hands the
 * string list, or null, to a listener token. That listener turns each order sn and product id pair
 * into an OrderTransaction for the callback.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Suppress("ReplaceSizeCheckWithIsNotEmpty", "ReplaceSizeZeroCheckWithIsEmpty")
class ChargeHelper {
    companion object UnfinishPoller {
        /**
         * Shared flag ensuring only the first start call launches the poll loop.
         */
        private val started: AtomicBoolean = atomic(false)

        fun start() {
            // compareAndSet lets exactly one caller win even under concurrent calls; every other
            // call returns here.
            if (!started.compareAndSet(expect = false, update = true)) return
            doStart()
        }

        // Polls the unfinished orders again every 30 seconds.
        private fun doStart() {
            // The next round is scheduled whether or not a payload arrived, so a null payload
            // skips posting but does not end the loop.
            EventBus.post(
                LifecycleEvent.ChargeUnfinish.ordinal, null, callback = { _, _, payload: List<ChargeTransaction>? ->
                    if (payload != null) {
                        EventBus.post(
                            LifecycleEvent.ChargeTransactions.ordinal,
                            ChargeManager.ChargeTransactionsData(null, payload, true),
                        )
                    }
                    TaskExecutor.schedule(30.0.toDuration(DurationUnit.SECONDS), ::doStart)
                }
            )
        }

        fun query(orderSn: String) {
            // In sandbox mode the server is skipped and a success status with code 1 is posted
            // immediately.
            if (AdConfig.sdkConstants.config().isSandbox) {
                EventBus.post(LifecycleEvent.Charge.ordinal, 1, AdStatus.Success.ordinal)
                return
            }
            EventBus.post(
                LifecycleEvent.ChargeUnfinish.ordinal, orderSn, callback = { code, _, payload: List<ChargeTransaction>? ->
                    if (code == 0) {
                        // On code 0 the poller is started after 30 seconds; if polling already
                        // runs, start's flag makes this a no-op.
                        TaskExecutor.schedule(30.0.toDuration(DurationUnit.SECONDS), ::start)
                        EventBus.post(LifecycleEvent.Charge.ordinal, 0, AdStatus.ChargeTransactionPending.ordinal)
                    } else {
                        // Any other code forwards the payload tagged with the Charge event
                        // ordinal, whereas the poller passes null for that field.
                        EventBus.post(LifecycleEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(LifecycleEvent.Charge.ordinal, payload!!, true))
                    }
                }
            )
        }
    }

    fun queryUnfinish(orderSn: String?, fn: (List<ChargeTransaction>?) -> Unit) {
        // The listener receives either the validated string list or null; null is passed straight
        // to fn.
        val token = EventBus.register { _: Int, data: List<String>?, _: EventHandlerContext ->
            if (data == null) {
                fn(null)
            } else {
                // An empty list never calls fn, yet the ChargeBonus success below is still posted.
                if (data.isNotEmpty()) {
                    val transactions = ArrayList<ChargeTransaction>()
                    // Index 0 holds the request time, followed by pairs of order sn and product id.
                    for (i in 1 until data.size step 2) {
                        val sn = data[i]
                        val productId = data[i + 1]
                        AppLogger.log { "HandlerUnfinish orderSn=$sn, product=$productId" }
                        transactions.add(OrderTransaction(sn, productId))
                    }
                    fn(transactions)
                }
                EventBus.post(LifecycleEvent.ChargeBonus.ordinal, 1, AdStatus.Success.ordinal)
            }
        }
        ChargeApi.instance.request(
            HttpRequest("POST", AdConfig.sdkConstants.buildUrl(AdConfig.sdkConstants.config().merchantId, "/sdk/api/unfinish")),
            if (orderSn.isNullOrEmpty()) {
                emptyMap()
            } else {
                mapOf(
                    "order_sn" to orderSn
                )
            }, 6
        ) { e, httpResponse, map ->
            if (e != null) {
                // A transport error delivers null to the listener, so fn(null) runs.
                EventBus.post(token, null)
            } else {
                try {
                    val jRoot = httpResponse!!.json()!!
                    val jContent = JsonFields.getJsonObject(jRoot, "content") ?: throw Exception("content empty")
                    val sData = JsonFields.getString(jContent, "data") ?: throw Exception("content[data] empty")
                    val payload = ChargeApi.instance.parse(sData)
                    AppLogger.log { "HandlerUnfinish - $payload" }
                    // An odd size guarantees index 0 plus whole pairs, so data[i + 1] in the
                    // listener stays in range; size 5 passes, size 4 throws.
                    if (payload.size % 2 != 1) throw Exception("content[data] not odd")
                    // The first element must equal the "time" value returned in map for this
                    // request, or the response is rejected.
                    if (payload[0] != map["time"]) throw Exception("content[data] time invalid")
                    EventBus.post(token, payload)
                } catch (t: Throwable) {
                    // Any parse or validation failure is reported and then delivers null, the same
                    // as a transport error.
                    ErrorReporter.report(ErrorFormatter.format(t, "HandlerUnfinish resp err"))
                    EventBus.post(token, null)
                }
            }
        }
    }
}
