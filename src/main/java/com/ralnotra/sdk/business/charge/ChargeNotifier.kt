/*
 * Delivers payment results to the app's charge listener and tracks which orders still need a
 * server-side notify call. notify resolves a stored value on the executor queue and hands it back
 * through an EventBus subscription. There it decides whether to report the transaction now, defer
 * it in a per-user-and-product PendingBatch, or drop it. finishOrder closes a reported order,
 * saves its version, releases the next deferred transaction of the same batch, and records the
 * order with NotifyDispatcher. NotifyDispatcher posts orders to the server and retries unsent
 * NotifyStore records on a timer that start triggers.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_DataCharge
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.executor.RetryTimer
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.executor.WorkQueue
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.storage.Storage
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

/**
 * 支付通知管理
 */
class ChargeNotifier(
    private val manager: ChargeManager
) {
    companion object {
        private val logger = ClassLogger(ChargeNotifier::class)
    }

    /**
     * Persists order numbers in the helper's notify store and owns the retry timer that re-sends
     * them.
     */
    private val dispatcher = NotifyDispatcher(manager.executor, manager.platform.notifyStore())
    /**
     * Transactions already reported to the listener, keyed by order number, until finishOrder
     * removes them and saves their version as finished.
     */
    private val transactions = mutableMapOf<String, ChargeTransaction>()
    /**
     * One batch per uid^productId key, so transactions of the same user and product reach the
     * listener one at a time.
     */
    private val pendingBatches = mutableMapOf<String, PendingBatch>()

    /**
     * With direct set, the listener is called at once; otherwise the stored state decides. Pending
     * transactions are reported unless their order already has a notify record, in which case only
     * saveVersion(false) runs. Finished transactions are checked against the signature stored for
     * uid and productId.
     */
    fun notify(
        tran: ChargeTransaction,
        result: ChargeHandler.ChargeResult,
        direct: Boolean = false
    ) {
        if (direct) {
            directNotify(tran, result)
            return
        }
        val uid = result.uid
        // The stored version arrives through the event bus once the lookup below has finished
        val id = EventBus.register { _: Int, version: String?, _: EventHandlerContext ->
            if (version != null) {
                if (!tran.isPending()) {
                    if (tran.isSuccess()) {
                        val newVer = tran.version
                        AppLogger.log { "handle - tran:$tran, data:$version, version:$newVer" }
                        // Versions are compared as strings, so a stored "v3" against a transaction
                        // version "v2" means the transaction is already covered: it is saved and
                        // never reported. An empty transaction version always passes.
                        if (newVer.isNotEmpty() && version >= newVer) {
                            tran.saveVersion(false)
                            return@register
                        }
                    }
                    val key = uid + "^" + tran.productId()
                    val batch = pendingBatches.getOrPut(key) { PendingBatch() }
                    // add is true for the first transaction of an empty batch and for the one
                    // takeNext released; later ones wait there until finishOrder calls takeNext.
                    if (!batch.add(tran, result)) {
                        return@register
                    }
                }
                transactions[result.orderSn] = tran
                directNotify(tran, result)
            }
        }
        manager.executor.enqueue {
            if (tran.isPending()) {
                dispatcher.record().exists(result.orderSn) { exists ->
                    if (exists) {
                        tran.saveVersion(false)
                        ErrorReporter.report(
                            ErrorReport("ChargeVerify_client_notified", "order=${result.orderSn}")
                        )
                        // A null payload makes the subscriber do nothing, while the empty string
                        // lets a pending transaction through to the listener.
                        EventBus.post(id, null)
                    } else {
                        EventBus.post(id, "")
                    }
                }
            } else {
                val key = StorageKeys.SignatureHelper.key(uid, tran.productId())
                val signature = Storage.instance()!!.getString(key)
                // A missing signature becomes the empty string, which is never >= a non-empty
                // version, so the transaction goes on to batching.
                EventBus.post(id, signature ?: "")
            }
        }
    }

    private fun directNotify(
        tran: ChargeTransaction,
        result: ChargeHandler.ChargeResult
    ) {
        // Missing fields fall back to the transaction's product id, an empty ext and an amount of
        // 0.
        val data = Flow998_DataCharge(
            result.orderSn,
            result.ext ?: "",
            result.productId ?: tran.productId(),
            result.productType,
            result.notifyEnabled,
            result.amount ?: 0L
        )
        logger.log { "directNotify - ${SdkConstants.config().label()} - $data" }
        // With skipNotify the data is only logged and the listener is never called.
        if (SdkConstants.config().skipNotify) return
        // The listener runs on TaskExecutor with code 1 and the success message.
        TaskExecutor.post {
            SdkConstants.callbackHolder.value?.invoke(1, ResultFactory.messageOf(AdStatus.Success), data)
        }
    }

    /**
     * Does nothing when skipFinish is set. Otherwise a tracked order is saved as finished, and for
     * non-pending ones the deferred transaction of its batch is sent back through notify; an empty
     * batch is removed.
     */
    fun finishOrder(orderSn: String) {
        if (SdkConstants.config().skipFinish()) return
        val tran = transactions.remove(orderSn)
        if (tran != null) {
            tran.saveVersion(true)

            if (!tran.isPending()) {
                val key = tran.versionKey + "^" + tran.productId()
                val next = pendingBatches[key]?.takeNext()
                if (next == null) {
                    pendingBatches.remove(key)
                } else {
                    TaskExecutor.post {
                        notify(next.first, next.second)
                    }
                }
            }
        }

        // Order numbers starting with "SP_" get no notify record and no server call.
        if (!orderSn.startsWith("SP_")) {
            dispatcher.finishOrder(orderSn)
        }
    }

    fun start() {
        logger.log { "startNotifyServer" }
        dispatcher.flush()
    }

    /**
     * Holds the transactions of one user and product that wait for the current one to finish.
     */
    private class PendingBatch {

        /**
         * The transaction last let through to the listener; later versions are compared against
         * it.
         */
        var head: ChargeTransaction? = null
        /**
         * The deferred transaction to report next, together with its result.
         */
        var pending: Pair<ChargeTransaction, ChargeHandler.ChargeResult>? = null
        /**
         * Transactions whose version does not exceed the head's; takeNext saves each of them with
         * saveVersion(false).
         */
        var completed = mutableMapOf<String, ChargeTransaction>()
        /**
         * Transactions deferred after the head; they become the completed set once the next one is
         * taken.
         */
        var queued = mutableMapOf<String, ChargeTransaction>()

        fun add(tran: ChargeTransaction, result: ChargeHandler.ChargeResult): Boolean {
            val first = head
            // The head itself comes back here when takeNext released it, and goes through.
            if (first == null || first === tran) {
                head = tran
                return true
            }
            val newVer = tran.version
            val version = first.version
            // With head "v5", an incoming "v4" is recorded as completed and never reported.
            if (newVer.isNotEmpty() && version >= newVer) {
                completed[tran.tranId()] = tran
                return false
            }
            queued[tran.tranId()] = tran
            val deferred = pending
            if (deferred == null) {
                pending = tran to result
            } else {
                val pendingVer = deferred.first.version
                // Only the newest deferred transaction is kept: with "v6" pending, a "v7" replaces
                // it, a "v5" does not, and an empty version always replaces it.
                if (newVer.isEmpty() || pendingVer < newVer) {
                    pending = tran to result
                }
            }
            return false
        }

        /**
         * Returns null when nothing was deferred, leaving head and completed unchanged;
         * finishOrder then drops the batch.
         */
        fun takeNext(): Pair<ChargeTransaction, ChargeHandler.ChargeResult>? {
            for ((_, tran) in completed) {
                tran.saveVersion(false)
            }
            val next = pending ?: return null
            pending = null
            head = next.first
            completed = queued
            queued = mutableMapOf()
            return next
        }
    }

    private class NotifyDispatcher(
        workQueue: WorkQueue,
        private val record: NotifyStore
    ) {
        /**
         * Schedules retry on the work queue with a ten-second duration.
         */
        private val timer = RetryTimer(10.0.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

        fun flush() {
            timer.trigger()
        }

        fun record(): NotifyStore = record

        /**
         * The record is stored with status 0 before posting, so a failed post leaves it for retry;
         * the insert result is ignored.
         */
        fun finishOrder(orderSn: String) {
            record.insertRecord(orderSn) {
                notifyOrders(listOf(orderSn), false)
            }
        }

        /**
         * Passes 2 to timer.finish on a load error and 1 when nothing is unsent; otherwise the
         * posts finish the timer with 2 once all have answered. The same null is returned on every
         * path.
         */
        private fun retry(): Int? {
            record.loadUnsent { orders ->
                when {
                    orders == null -> {
                        timer.finish(2)
                    }
                    orders.isEmpty() -> {
                        timer.finish(1)
                    }
                    else -> {
                        notifyOrders(orders, true)
                    }
                }
            }
            return null
        }

        private fun notifyOrders(orders: List<String>, reschedule: Boolean) {
            // Counts outstanding responses so the timer is touched once per batch, not once per
            // order.
            val left = atomic(orders.size)
            for (order in orders) {
                val url = SdkConstants.apiUrl(order, "/sdk/api/modNotify")
                ChargeApi.request(
                    HttpRequest("POST", url),
                    mapOf("order_sn" to order),
                    4
                ) { error, _, params ->
                    // Only the last response of the batch moves the timer on
                    val last = left.decrementAndGet() == 0
                    fun done() {
                        if (!last) return
                        if (reschedule) {
                            timer.finish(2)
                        } else {
                            timer.trigger(true)
                        }
                    }
                    if (error == null) {
                        // Only a successful post marks the record sent; failed orders keep status
                        // 0 and are loaded again by the next retry.
                        record.markSent(params["order_sn"] as String) { done() }
                    } else {
                        done()
                    }
                }
            }
        }
    }
}
