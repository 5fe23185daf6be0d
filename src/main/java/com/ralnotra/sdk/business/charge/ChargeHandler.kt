/*
 * Verifies charge transactions with the server and reports the combined outcome on an EventBus
 * event. dispatchTrans files each transaction into a per-tranId TransactionQueue and sends only
 * those whose queue was idle. doHandle registers one counting event for the batch, and
 * postTransaction posts one result pair to it for each transaction. The callback releases or
 * advances each queue, ORs outcomes into flags, and on the last reply posts the status to the
 * caller and restarts or schedules the RetryExecutor. The RetryExecutor calls retry, which resends
 * the head of every idle queue through the same path.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.business.RequestBodies
import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.ExecutorHolder
import com.ralnotra.sdk.common.executor.RetryExecutor
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.HttpRequestBody
import com.ralnotra.sdk.common.http.HttpResponse
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.optBoolean
import com.ralnotra.sdk.common.util.optLong
import com.ralnotra.sdk.common.util.optObject
import com.ralnotra.sdk.common.util.optString
import kotlin.time.Duration.Companion.seconds

class ChargeHandler(private val manager: ChargeManager) {

    companion object {
        private val logger = ClassLogger(ChargeHandler::class)

        /**
         * Fire-and-forget request: the callback ignores error and response, so a failed click
         * report is neither retried nor reported.
         */
        fun postPayPopUpClick() {
            ChargeApi.request(
                "/sdk/api1/payPopUpClick",
                RequestBodies.common(),
                HttpRequest("POST", "", 1),
                emptyMap(),
                6
            ) { _, _, _ ->
            }
        }

        /**
         * Each path through this method ends in one post to callEvent: a null result on network or
         * parse failure, or the parsed ChargeResult. doHandle's counting event depends on exactly
         * one reply per transaction.
         */
        fun postTransaction(
            path: String,
            tran: ChargeTransaction,
            products: ProductCatalog,
            uid: String,
            callEvent: Int,
        ) {
            val request = HttpRequest("POST", "")
            val requestBody = HttpRequestBody(
                AdConfig.bodyIdTicket,
                tran.payload()
            )

            logger.log { "request,tran=${tran.tranId()}" }

            ChargeApi.request(
                path,
                requestBody,
                request,
                tran.buildParams(products),
                1
            ) { error, response: HttpResponse?, responseParams ->
                if (error != null) {
                    // 投递网络失败，稍后重发
                    EventBus.post(callEvent, Pair<ChargeTransaction, ChargeResult?>(tran, null))
                    return@request
                }
                try {
                    // content.data is split by ChargeApi.array into positional fields:
                    // productType, status and an echoed time, then optional amount, notify flag
                    // and version. Example: data "2,1,T" with T equal to the request's time gives
                    // productType 2 and status 1.
                    val content = response!!.json()!!.optObject("content") ?: throw Exception("content empty")
                    val contentData =
                        content.optString("data") ?: throw Exception("content[data] empty")
                    val array = ChargeApi.array(contentData)
                    if (array.size < 3) {
                        throw Exception("content[data] invalid,$contentData")
                    }
                    val productType =
                        array[0].toIntOrNull() ?: throw Exception(
                            "content[data]productType invalid,$contentData"
                        )
                    val status =
                        array[1].toIntOrNull() ?: throw Exception(
                            "content[data]status invalid,$contentData"
                        )
                    // The third field must equal the time that ChargeApi returned in
                    // responseParams for this request. A mismatch goes to the catch block and is
                    // treated like a delivery failure, so the transaction stays queued and is sent
                    // again.
                    if (array[2] != responseParams["time"]) {
                        throw Exception("content[data]time invalid,$contentData")
                    }
                    // A missing or empty order_sn is replaced by "SP_" plus the tranId, so orderSn
                    // is never empty. Example: tranId "abc" gives "SP_abc".
                    val orderSn =
                        (content.optString("order_sn") ?: "").let {
                            if (it.isEmpty()) "SP_${tran.tranId()}" else it
                        }
                    // success comes from has_notify_url and defaults to false. amount is null when
                    // field 3 is absent or not numeric. notifyEnabled is true only when field 4 is
                    // exactly "1". version is empty when field 5 is missing.
                    val result = ChargeResult(
                        uid = uid,
                        success = content.optBoolean("has_notify_url") ?: false,
                        status = status,
                        ext = content.optString("ext"),
                        orderSn = orderSn,
                        productType = productType,
                        amount = if (array.size > 3) array[3].toLongOrNull() else null,
                        notifyEnabled = if (array.size > 4) array[4] == "1" else false,
                        version = if (array.size > 5) array[5] else "",
                        productId = content.optString("product_id")
                    )
                    EventBus.post(callEvent, Pair(tran, result))
                } catch (t: Throwable) {
                    // Any throwable, including the !! on a null response or body, is reported
                    // under the path plus "_error". The null result then routes the transaction to
                    // retry.
                    ErrorReporter.report(ErrorFormatter.format(t, "${path}_error"))
                    EventBus.post(callEvent, Pair<ChargeTransaction, ChargeResult?>(tran, null))
                }
            }
        }
    }

    /**
     * Retry driver built with a 30-second duration on the shared executor; it calls retry, and
     * doHandle restarts or schedules it once a batch has finished.
     */
    private val executor = RetryExecutor(30.0.seconds, ExecutorHolder.instance(), ::retry)
    /**
     * Keyed by tranId, with insertion order kept, so retry visits queues in creation order. An
     * entry is removed once a verified result empties its queue.
     */
    private val queues = linkedMapOf<String, TransactionQueue>()

    /**
     * Holds the transactions for one tranId. Only the head is sent, and running marks that a send
     * is claimed or outstanding.
     */
    class TransactionQueue {
        private val transactions = arrayListOf<ChargeTransaction>()
        private var running = false

        fun setRunning(running: Boolean) {
            this.running = running
        }

        fun isRunning(): Boolean {
            return running
        }

        /**
         * @return true - need run/continue; false - ignore
         */
        fun offer(tran: ChargeTransaction): Boolean {
            // A replacesHead transaction overwrites index 0 instead of being appended, even while
            // that head is in flight. The pending reply then finishes the replacement. It returns
            // true only when the queue was idle: the first offer on a new queue returns true, and
            // a second offer during that send returns false and waits for retry.
            if (tran.replacesHead() && transactions.isNotEmpty()) {
                transactions[0] = tran
            } else {
                transactions.add(tran)
            }
            if (!running) {
                running = true
                return true
            } else return false
        }

        /**
         * @return true - queue is empty; false - transactions still pending
         */
        fun finishHead(tran: ChargeTransaction): Boolean {
            // 队头是当前处理的交易，可能已经被替换过，所以这里直接remove
            if (transactions.isNotEmpty()) {
                // The head is removed whichever transaction is passed in. Returning true tells
                // doHandle's callback to drop the queue from queues.
                transactions.removeAt(0)
            }
            running = false
            return transactions.isEmpty()
        }

        fun takeNext(): ChargeTransaction? {
            // A queue with a send outstanding is skipped. Otherwise it is claimed by setting
            // running before its head is returned.
            if (running) return null
            running = true
            return transactions.getOrNull(0)
        }
    }

    class ChargeResult(
        val uid: String,
        val success: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val amount: Long?,
        val notifyEnabled: Boolean,
        val version: String,
        val productId: String?,
    ) {
        override fun toString(): String {
            // The log form leaves out uid, ext, amount and productId.
            return "$status,$orderSn,$productType,$notifyEnabled,$version"
        }
    }

    fun checkPayPopup() {
        // Once the server has answered ret 3, the stored "checkPop" flag makes every later call
        // return without a request.
        if (Storage.instance()!!.getBoolean("checkPop")) {
            AppLogger.log { "checkChargePop ret == 3" }
            return
        }

        ChargeApi.request(
            "/sdk/api1/payPopUp",
            RequestBodies.common(),
            HttpRequest("POST", "", 1),
            emptyMap(),
            6
        ) { error, response, _ ->
            try {
                // A transport error is rethrown so it reaches ErrorReporter like any other
                // failure.
                if (error != null) throw Exception(error.message)
                val ret = response!!.json()!!.optLong("ret")
                val msg = response.json()!!.optString("msg")
                when (ret) {
                    1L -> {
                        val content = response.json()!!.optObject("content")
                        // ret 1 shows the popup through TaskExecutor with the image and jump from
                        // content, either of which may be null. ret 2 reports msg as an error, and
                        // any other ret is ignored.
                        TaskExecutor.execute {
                            manager.platform.showPayPopup(
                                content?.optString("image"),
                                content?.optString("jump")
                            )
                        }
                    }

                    2L -> {
                        throw Exception(msg)
                    }

                    3L -> {
                        Storage.instance()!!.putBoolean("checkPop", true)
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }
    }

    /**
     * Claims and collects the head of every idle queue. It returns 1 when none was found, and null
     * after starting a resend batch with no caller event and deferRestart set.
     */
    private fun retry(): Int? {

        val transactions = arrayListOf<ChargeTransaction>()
        queues.forEach { (_, queue) ->
            queue.takeNext()?.let { transactions.add(it) }
        }
        if (transactions.isEmpty()) {
            return 1
        }

        logger.log { "retry,trans=${transactions.size}" }
        doHandle(transactions, null, true)

        return null
    }

    /**
     * Transactions whose queue is already running are only queued here. They are sent later by
     * retry.
     */
    fun dispatchTrans(trans: List<ChargeTransaction>, callEvent: Int?) {
        val filtered = arrayListOf<ChargeTransaction>()
        trans.forEach {
            val queue = queues.getOrPut(it.tranId()) { TransactionQueue() }
            if (queue.offer(it)) {
                filtered.add(it)
            }
        }

        if (filtered.isEmpty()) {
            // 均为运行中，延迟检测上报结果
            if (callEvent != null) {
                // Every transaction was already in flight, so the caller is told at once, with 0
                // and ChargeNotifyDelay, instead of waiting for replies.
                EventBus.post(callEvent, 0, AdStatus.ChargeNotifyDelay.ordinal)
            }
            return
        }

        doHandle(
            filtered, callEvent,
            false
        )
    }

    /**
     * Sends the batch and collects one reply per transaction on a counting event registered for
     * trans.size posts. flags records delivery failure, failed verification and success across the
     * whole batch.
     */
    fun doHandle(
        trans: List<ChargeTransaction>,
        callEvent: Int?,
        deferRestart: Boolean
    ) {
        logger.log { "doHandle,response,trans=${trans.size}" }

        // 0x1: 投递失败, 0x2: 校验失败, 0x4: 成功
        var flags = 0
        val resultEvent = EventBus.register(
            trans.size
        ) { remaining, data: Pair<ChargeTransaction, ChargeResult?>, _ ->
            val tran = data.first
            logger.log { "doHandle,response,tran=${tran.tranId()}" }
            val result = data.second
            // May be null if this tranId's queue was already removed by an earlier reply.
            val queue = queues[tran.tranId()]
            if (result == null) {
                // 投递失败，稍后重试
                flags = flags or 0x1
                // The transaction stays at the head, and only the running flag is cleared, so
                // retry's takeNext picks it up again.
                queue?.setRunning(false)
            } else {
                if (queue?.finishHead(tran) == true) {
                    queues.remove(tran.tranId())
                }
                flags = if (!handleResult(tran, result)) {
                    // notifyService校验失败
                    flags or 0x2
                } else {
                    flags or 0x4
                }
            }
            // -1 表示所有交易均已返回
            if (remaining == -1) {
                logger.log { "doHandle,done,callEvent=$callEvent" }
                if (callEvent != null) {
                    // Any success outranks delivery failure, which outranks invalid. Example: one
                    // failed delivery, one failed check and one success give flags 0x7 and
                    // Success. Flags 0x3 give ChargeNotifyDelay, and 0x2 alone gives
                    // ChargeTransactionInvalid.
                    if ((flags and 0x4) > 0) {
                        EventBus.post(
                            callEvent, 1, AdStatus.Success.ordinal
                        )
                        // The pay popup check runs only after a successful batch and only when the
                        // init setting pay_popup is "1".
                        val isShowPayPop = InitSettings.get("pay_popup")
                        if (isShowPayPop == "1") {
                            checkPayPopup()
                        }
                    } else if ((flags and 0x1) > 0) {
                        EventBus.post(
                            callEvent, 0, AdStatus.ChargeNotifyDelay.ordinal
                        )
                    } else {
                        EventBus.post(
                            callEvent, 0, AdStatus.ChargeTransactionInvalid.ordinal
                        )
                    }
                }
                // A batch started by retry schedules the next retry with 2. A batch from
                // dispatchTrans restarts the executor.
                if (deferRestart) {
                    executor.scheduleRetry(2)
                } else {
                    executor.restart(true)
                }
            }
        }

        val uid = AdConfig.account.uid()
        // Without a uid nothing is sent. A null result is posted for every transaction so the
        // counting event still completes, the queues are released for retry and the caller gets
        // ChargeNotifyDelay.
        if (uid == null || uid.isEmpty()) {
            ErrorReporter.report(
                ErrorReport("ChargeVerify_empty_uid")
            )
            trans.forEach {
                EventBus.post(resultEvent, Pair<ChargeTransaction, ChargeResult?>(it, null))
            }
            return
        }

        // All transactions post to the same response path and report to resultEvent, so each one
        // counts toward the batch total.
        trans.forEach {
            postTransaction(
                "/sdk/api/response/100",
                it,
                manager.productStore,
                uid,
                resultEvent
            )
        }
    }

    /**
     * The result is applied to the transaction, and its productType is saved before branching.
     * Returns false only for an unexpected status. Success with status 1 is notified with true.
     * Without success, status 1 is reported as already notified and returns true, status 2 is
     * notified without the flag and also returns true, and other statuses are reported.
     */
    fun handleResult(tran: ChargeTransaction, result: ChargeResult): Boolean {

        logger.log { "doHandleResult,tran=$tran,result=$result" }

        tran.applyResult(result)
        manager.productStore.saveProductType(tran.productId(), result.productType)

        if (result.success) {
            // On the success path, handling is cleared for every status before the status decides
            // whether to notify.
            tran.setHandling(false)
            when (result.status) {
                1 -> {
                    manager.notifier.notify(
                        tran, result,
                        true
                    )
                }

                else -> {
                    ErrorReporter.report(
                        ErrorReport(
                            "ChargeVerify_invalid_tran",
                            "tran=${tran.tranId()},product=${tran.productId()}"
                        )
                    )
                }
            }
            return result.status == 1
        } else {
            when (result.status) {
                1 -> {
                    tran.setHandling(false)
                    ErrorReporter.report(
                        ErrorReport(
                            "ChargeVerify_notified",
                            "tran=${tran.tranId()},product=${tran.productId()},order=${result.orderSn}"
                        )
                    )
                }

                2 -> {
                    // This is the only branch that leaves the transaction's handling state
                    // unchanged.
                    manager.notifier.notify(
                        tran, result
                    )
                }

                else -> {
                    tran.setHandling(false)
                    ErrorReporter.report(
                        ErrorReport(
                            "ChargeVerify_invalid_tran",
                            "tran=${tran.tranId()},product=${tran.productId()}"
                        )
                    )
                    return false
                }
            }
            return true
        }
    }
}
