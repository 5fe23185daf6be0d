/*
 * Coordinates in-app charging by registering handlers for lifecycle events on an event bus. Each
 * handler checks the charge state, then passes work to a store platform object, a product catalog,
 * a transaction handler or a notifier, and answers through the bus by call id or event ordinal.
 * The first charge callback accepted after login runs a one-time setup: it initialises the
 * platform, loads product types into the catalog, queries localized prices and starts the
 * notifier. Later events launch purchases, recover and verify pending transactions, fetch product
 * details and finish orders. The dependencies declared in getEventHandlers tie charge, recovery
 * and product events to callback setup, login or init.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_ChargeOptions
import com.ralnotra.sdk.Flow998_DataCharge
import com.ralnotra.sdk.Flow998_DataChargeProduct
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.eventHookLoading
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.UnityMessageTarget
import com.ralnotra.sdk.common.event.CallMessage
import com.ralnotra.sdk.common.event.CallbackMessage
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.ClassLogger
import java.util.UUID

/**
 * 充值流程编排与服务分发
 */
class ChargeManager : EventListener {

    // ==================== 依赖组件 ====================

    val notifier by lazy { ChargeNotifier(this) }
    /**
     * Store platform wrapper built with this manager and created eagerly, unlike the lazy members
     * around it; all platform calls here go through it, including init, purchase queries, price
     * lookups and subscription settings.
     */
    internal val platform = GooglePlayCharge(this)
    /**
     * Holds product types by id, filled by putTypes from ProductTypeLoader, and takes price and
     * currency through updatePrice whenever platform product results arrive.
     */
    val productStore = ProductCatalog()
    val transactionsHandler by lazy { ChargeHandler(this) }
    /**
     * Used only in onChargeTransactions, to run the ownership checks outside test mode.
     */
    val executor by lazy { TaskExecutor.get("charge") }

    /**
     * Set only when a dispatchProducts result has no caller and a non-null product map, so
     * initProductLocales keeps sending its price query until one such answer arrives.
     */
    private var isProductsReady = false                        // 商品查询完成标志

    /**
     * Set at the start of the one-time setup in onChargeSetCallback and never reset, so later
     * callbacks only replace the stored callback.
     */
    private var isCallbackSet = false                             // callback 已注册标志

    // ==================== 类型解析与查询 ====================

    /**
     * 查询商品本地化标题和价格
     */
    private fun initProductLocales() {
        if (isProductsReady) return
        LOG.info { "initProductLocales start" }
        val ids = productStore.idsOfType(0)
        // 充值状态 1 表示已就绪
        if (SdkConstants.chargeState() == 1 && ids.isNotEmpty()) {
            // Passes no caller, so the answer only updates catalog prices and, when non-null, sets
            // isProductsReady; type 3 is forwarded to the platform query unchanged.
            dispatchProducts(ids, 3, null)
        }
    }

    override fun setupQueue(bus: EventRegistry) {
    }

    /**
     * This listener queues nothing, so all of its work arrives through the handlers below.
     */
    override fun getPendingEvents(): List<EventDescriptor<*>> = emptyList()

    private fun onManageSubscriptions(callId: Int, sku: String?, ctx: EventHandlerContext) {
        // The sku may be null and is passed through as is; no result is posted for callId here.
        platform.openSubscriptionSettings(sku)
    }

    // ==================== 事件订阅 ====================

    override fun getEventHandlers(): List<EventHandler<*, *>> {
        val setCallback = LifecycleEvent.ChargeSetCallback
        val init = LifecycleEvent.Init
        // Each handler is keyed by a LifecycleEvent ordinal. ChargeSetCallback depends on Login,
        // and Charge, both recoveries and subscription settings depend on ChargeSetCallback or
        // Init. Charge gets ChargeHook and ChargeRecovery gets eventHookLoading as an extra hook
        // argument.
        return listOf(
            EventHandler<(Int, String, Flow998_DataCharge) -> Unit, Unit>(setCallback.ordinal, ::onChargeSetCallback)
                .dependsOn(LifecycleEvent.Login.ordinal),
            EventHandler<Flow998_ChargeOptions, Flow998_DataCharge>(LifecycleEvent.Charge.ordinal, ::callCharge, ChargeHook()::hook)
                .dependsOn(setCallback.ordinal),
            EventHandler<Any?, Any?>(LifecycleEvent.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent)
                .dependsOn(setCallback.ordinal, LifecycleEvent.ChargeCan.ordinal),
            EventHandler<Unit, Any?>(LifecycleEvent.ChargeRecovery.ordinal, ::callChargeRecovery, ::eventHookLoading)
                .dependsOn(setCallback.ordinal),
            EventHandler<Any?, Any?>(LifecycleEvent.ChargeBonus.ordinal, ::callChargeBonus),
            EventHandler<Any?, List<ChargeTransaction>>(LifecycleEvent.ChargeUnfinish.ordinal, ::callChargeUnfinish),
            EventHandler<List<String>, List<Flow998_DataChargeProduct>>(LifecycleEvent.ChargeProducts.ordinal, ::callChargeProducts)
                .dependsOn(init.ordinal),
            EventHandler<ChargeTransactionsData, Any?>(LifecycleEvent.ChargeTransactions.ordinal, ::onChargeTransactions),
            EventHandler<String, Any?>(LifecycleEvent.ChargeFinished.ordinal, ::onChargeFinished),
            EventHandler<String?, Any?>(LifecycleEvent.ManageSubscriptions.ordinal, ::onManageSubscriptions)
                .dependsOn(init.ordinal),
        )
    }

    // ==================== 事件处理 ====================

    private fun onChargeSetCallback(
        callId: Int,
        callback: (Int, String, Flow998_DataCharge) -> Unit,
        ctx: EventHandlerContext
    ) {
        LOG.info { "onChargeSetCallback" }
        // Returns before storing anything when not logged in, so isCallbackSet stays false and a
        // later call after login can still run the setup.
        if (!SdkConstants.account.isLoggedIn()) {
            LOG.info { "don't start because login fail" }
            return
        }
        // Stored on every accepted call, so the latest callback wins; ChargeHook reads it back
        // from callbackHolder.
        SdkConstants.callbackHolder.value = callback
        if (!isCallbackSet) {
            isCallbackSet = true
            platform.init()
            // Non-empty types go into the catalog, then ChargeProductTypes is posted and prices
            // are queried again. With no types, the event is posted only when tag equals the
            // empty-string literal. callChargeProducts waits on that event when it queries all
            // products.
            ProductTypeLoader().load { types, tag ->
                if (!types.isNullOrEmpty()) {
                    productStore.putTypes(types, tag)
                    EventBus.post(LifecycleEvent.ChargeProductTypes.ordinal)
                    initProductLocales()
                } else if (tag == "") {
                    EventBus.post(LifecycleEvent.ChargeProductTypes.ordinal)
                }
            }
            // Also runs at once with whatever types the catalog already holds; the loader callback
            // runs it again after types arrive.
            initProductLocales()
            notifier.start()
            // Registered once, with the rest of the first call's setup.
            EventBus.observe(LifecycleEvent.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, _: Any? ->
                LOG.info { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
            }
        }
    }

    /**
     * 拉起系统支付流程。
     */
    private fun callCharge(callId: Int, options: Flow998_ChargeOptions, ctx: EventHandlerContext) {
        // Tracked before the state check, so an attempt is recorded even when charging is
        // unsupported.
        SdkConstants.analyticsSender().track("js_order", mapOf("product_id" to options.productId))

        // Any state other than 0 or 2, not only 1, falls through to the launch branch.
        when (SdkConstants.chargeState()) {
            // 不支持充值
            0 -> {
                ErrorReporter.report(ErrorReport("charge not support"))
                EventBus.post(callId, 0, AdStatus.ChargeNotSupport.ordinal)
            }
            // 尚未就绪：登记回调，稍后再试
            2 -> {
                ErrorReporter.report(ErrorReport("charge not ready"))
                // Registers a one-off handler and waits for ChargeCan with the argument 10 before
                // posting to it. The handler then rechecks the state: 1 launches with the original
                // options, and anything else posts ChargeNotSupport to the original callId.
                ctx.registry.register { _: Int, _: Any?, _: EventHandlerContext ->
                    if (SdkConstants.chargeState() == 1) {
                        ChargeLauncher(this@ChargeManager).startCharge(options)
                    } else {
                        EventBus.post(callId, 0, AdStatus.ChargeNotSupport.ordinal)
                    }
                }.let { id -> EventBus.waitFor(LifecycleEvent.ChargeCan.ordinal, 10) { EventBus.post(id) } }
            }
            else -> {
                LOG.debug { "charge start pid=${options.productId}, gamePid=${options.gameProductId}" }

                // An empty productId falls back to gameProductId. For example, productId "" with
                // gameProductId "g1", which the catalog maps to "p1", launches a clone carrying
                // "p1".
                if (options.productId.isEmpty()) {
                    if (options.gameProductId.isNullOrEmpty()) {
                        ErrorReporter.report(Exception("charge_invalid-productId/gameProductId empty"))
                        EventBus.post(callId, 0, AdStatus.ChargeParamsError.ordinal)
                        return
                    }

                    val productId = productStore.productIdOf(options.gameProductId)
                    // When the catalog has no mapping, the clone carries an empty product id and
                    // the launch still goes ahead.
                    val actualOptions = options.clone(productId ?: "")
                    ChargeLauncher(this).startCharge(actualOptions)
                    return
                }
                ChargeLauncher(this).startCharge(options)
            }
        }
    }

    private fun callChargeRecovery(callId: Int, data: Unit, ctx: EventHandlerContext) {
        // Only state 1 proceeds. Both 0 and 2 answer ChargeNotSupport at once, without the
        // deferred retry that callCharge uses.
        if (SdkConstants.chargeState() != 1) {
            EventBus.post(callId, 0, AdStatus.ChargeNotSupport.ordinal)
            return
        }
        LOG.info { "chargeRecovery start" }
        // The call id goes to the platform query, and this handler posts no success result for it
        // itself.
        platform.queryPurchases(callId)
        // The orders the server granted as bonuses are delivered along.
        EventBus.post(LifecycleEvent.ChargeBonus.ordinal)

        // ChargeHelper.start runs only outside test mode, as it also does in
        // callChargeRecoverySilent.
        if (!SdkConstants.config().testMode) {
            ChargeHelper.start()
        }
    }

    /**
     * 查询商品信息。
     */
    private fun callChargeProducts(callId: Int, productIds: List<String>, ctx: EventHandlerContext) {
        if (SdkConstants.chargeState() != 1) {
            LOG.info { "callChargeProducts not ready" }
            EventBus.post(callId, 0, AdStatus.ChargeNotSupport.ordinal)
            return
        }

        // An empty request means all products known to the catalog.
        val isAll = productIds.isEmpty()
        // Results are posted to the ChargeProducts ordinal, not to callId. A null map posts
        // ChargeProductFail; otherwise every returned product updates the catalog price before the
        // list is built.
        val filterReceiver = ctx.registry.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            LOG.info { "callChargeProducts platformProducts=$products" }
            if (products == null) {
                EventBus.post(LifecycleEvent.ChargeProducts.ordinal, 0, AdStatus.ChargeProductFail.ordinal)
                return@register
            }
            val result = ArrayList<Flow998_DataChargeProduct>()
            // For all products the order follows the platform map's iteration order.
            if (isAll) {
                for ((key, value) in products) {
                    productStore.updatePrice(key, value.price, value.currency)
                    result.add(
                        Flow998_DataChargeProduct(
                            value.id, value.name, value.price, value.currency,
                            productStore.typeInfo(key)?.productType
                        )
                    )
                }
            } else {
                // 按请求的 ID 顺序返回
                val byId = LinkedHashMap<String, Flow998_DataChargeProduct>()
                for ((key, value) in products) {
                    productStore.updatePrice(key, value.price, value.currency)
                    byId[key] = Flow998_DataChargeProduct(
                        value.id, value.name, value.price, value.currency,
                        productStore.typeInfo(key)?.productType
                    )
                }
                // Results keep the request order, drop ids the platform did not return, and repeat
                // duplicates. For example, a request of ["b","a","x"] answered with a and b gives
                // [b, a].
                for (id in productIds) {
                    byId[id]?.let { result.add(it) }
                }
            }
            EventBus.post(LifecycleEvent.ChargeProducts.ordinal, 1, AdStatus.Success.ordinal, result)
        }

        LOG.info { "callChargeProducts start" }
        if (isAll) {
            // Waits with the argument 60 for ChargeProductTypes, which onChargeSetCallback posts,
            // so the catalog can be read after the types are loaded.
            EventBus.waitFor(LifecycleEvent.ChargeProductTypes.ordinal, 60) { _: Boolean ->
                if (!productStore.isValid()) {
                    ErrorReporter.report(Exception("chargeProducts_invalid-productInfos fail"))
                    EventBus.post(LifecycleEvent.ChargeProducts.ordinal, 0, AdStatus.ChargeProductFail.ordinal)
                    return@waitFor
                }
                val types = productStore.all()
                val keys = ArrayList<String>(types.size)
                types.entries.forEach { keys.add(it.key) }
                // Every catalog id is queried with type 1, the same type as the explicit-id branch
                // below.
                platform.getProductLocales(keys, 1, filterReceiver)
            }
        } else {
            platform.getProductLocales(productIds, 1, filterReceiver)
        }
    }

    private fun onChargeTransactions(callId: Int, data: ChargeTransactionsData, g: EventHandlerContext) {
        LOG.info { "onChargeTransactions,data=${data.toString()}" }
        // Marked before any branch, so every return path below has already done it.
        g.registry.markHandled(intArrayOf(callId))
        // No transactions still counts as success, with an extra value of 1 for the caller event.
        if (data.trans.isEmpty()) {
            data.callEvent?.let {
                EventBus.post(it, 1, AdStatus.Success.ordinal, 1)
            }
            return
        }

        val pid = SdkConstants.account.userId()
        // The user id is needed for verification and ownership checks; without it the caller event
        // gets NotReady.
        if (pid.isNullOrEmpty()) {
            data.callEvent?.let {
                EventBus.post(it, 0, AdStatus.NotReady.ordinal)
            }
            return
        }

        // Direct mode handles only ResultTransaction items and skips others without a report. Each
        // item is verified against the user id, gets its result applied, has handling cleared and
        // is passed to the notifier.
        if (data.direct) {
            data.trans.forEach {
                if (it !is ResultTransaction) {
                    return@forEach
                }
                val result = it.verify(pid)
                it.applyResult(result)
                it.setHandling(false)
                notifier.notify(it, result, SdkConstants.config().testMode)
            }
            data.callEvent?.let {
                EventBus.post(it, 1, AdStatus.Success.ordinal)
            }
            return
        }

        // 需要校验归属的商品 ID
        val singles = mutableSetOf<String>()
        // Only ids whose catalog type is known and for which needsCheck returns true are checked;
        // ids with no type are never filtered.
        data.trans.forEach {
            val type = productStore.typeOf(it.productId())
            if (type != null && it.needsCheck(type)) {
                singles.add(it.productId())
            }
        }

        // Filtering runs only when checked ids exist and the caller event is not ChargeRecovery,
        // where null also counts as not. Otherwise all transactions go straight to dispatchTrans
        // at the end.
        if (singles.isNotEmpty() && (data.callEvent == null || data.callEvent != LifecycleEvent.ChargeRecovery.ordinal)) {
            val chargeResult = g.registry.register { _: Int, data1: List<ChargeTransaction>, _: EventHandlerContext ->
                if (data1.isEmpty()) {
                    data.callEvent?.let {
                        EventBus.post(it, 1, AdStatus.Success.ordinal, 1)
                    }
                } else {
                    transactionsHandler.dispatchTrans(data1, data.callEvent)
                }
            }

            if (SdkConstants.config().testMode) {
                // Test mode posts every transaction unfiltered, with a trailing true.
                EventBus.post(chargeResult, data.trans, true)
            } else {
                executor.execute {
                    val success = ArrayList<ChargeTransaction>()
                    data.trans.forEach {
                        if (singles.contains(it.productId())) {
                            // Mismatched transactions are reported, have handling cleared and are
                            // dropped. Matching ones and those that are not checked pass on in
                            // their original order.
                            if (it.isMismatched(pid)) {
                                ErrorReporter.report(ErrorReport("onChargeTransactions_filter", it.describe()))
                                it.setHandling(false)
                            } else {
                                LOG.info { "onChargeTransactions,no filter-${it.toString()}" }
                                success.add(it)
                            }
                        } else {
                            success.add(it)
                        }
                    }
                    EventBus.post(chargeResult, success)
                }
            }
            return
        }

        transactionsHandler.dispatchTrans(data.trans, data.callEvent)
    }

    private fun onChargeFinished(callId: Int, orderSn: String, ctx: EventHandlerContext) {
        LOG.info { "onChargeFinished,order_sn=$orderSn" }
        // Marked before finishOrder, so the call is handled whatever the notifier does with the
        // order.
        ctx.registry.markHandled(intArrayOf(callId))
        notifier.finishOrder(orderSn)
    }

    private fun callChargeBonus(callId: Int, data: Any?, ctx: EventHandlerContext) {
        // Posts nothing for callId; callChargeRecovery also triggers this by posting ChargeBonus.
        BonusHandler().requestBonus(notifier)
    }

    /**
     * 消费掉卡单。
     */
    private fun callChargeUnfinish(callId: Int, data: Any?, ctx: EventHandlerContext) {
        // Any payload that is not a String becomes null.
        val orderSn = if (data is String) data else null

        // A null list posts Fail; any list, even an empty one, posts Success with that list.
        ChargeHelper().queryUnfinish(orderSn) { list ->
            if (list == null) {
                EventBus.post(callId, 0, AdStatus.Fail.ordinal)
            } else {
                EventBus.post(callId, 1, AdStatus.Success.ordinal, list)
            }
        }
    }

    private fun callChargeRecoverySilent(callId: Int, data: Any?, ctx: EventHandlerContext) {
        LOG.info { "callChargeRecoverySilent start" }
        // Unlike callChargeRecovery, this skips the charge state check and the bonus request.
        platform.queryPurchases(callId)

        if (!SdkConstants.config().testMode) {
            ChargeHelper.start()
        }
    }

    fun dispatchProducts(list: List<String>, type: Int, caller: Int?) {
        // Registered on the global EventBus rather than a handler context. A null map changes
        // nothing in the catalog, yet a non-null caller still receives it, followed by true.
        val callback = EventBus.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (products != null) {
                for ((key, value) in products) {
                    productStore.updatePrice(key, value.price, value.currency)
                }
                if (caller == null) {
                    isProductsReady = true
                }
            }
            if (caller != null) {
                EventBus.post(caller, products, true)
            }
        }
        platform.getProductLocales(list, type, callback)
    }

    /**
     * 按商品类型拆分 ID：类型 1、2 只归入第一组，类型 3 只归入第二组，其余（含未知）两组都归入。
     */
    fun partitionByType(list: List<String>): Pair<List<String>, List<String>> {
        val inapps = ArrayList<String>()
        val subs = ArrayList<String>()
        // For example, ids a of type 1, b of type 3 and c with no known type give inapps [a, c]
        // and subs [b, c].
        for (id in list) {
            val type = productStore.typeOf(id)
            if (type == 1 || type == 2) {
                inapps.add(id)
                continue
            }
            if (type != 3) {
                inapps.add(id)
                subs.add(id)
                continue
            }
            subs.add(id)
        }
        return Pair(inapps, subs)
    }

    // ==================== 充值回调 ====================

    class ChargeHook {
        /**
         * Holds the ext of the most recent charge call until the following result reads it and
         * clears it, so one call pairs with one result.
         */
        private var ext: String? = null

        fun hook(call: CallMessage<*, *>?, result: CallbackMessage?) {
            eventHookLoading(call, result)

            // Runs only when both hookCallback and testMode are set; otherwise only
            // eventHookLoading acts.
            if (SdkConstants.config().hookCallback && SdkConstants.config().testMode) {
                if (call != null) {
                    ext = (call.payload() as Flow998_ChargeOptions).ext
                } else {
                    // When call is null, result must be present.
                    val errCode = result!!.code
                    val errMsg = ErrorReporter.messageOf(result.data)
                    val orderExt: String = ext ?: ""
                    ext = null
                    TaskExecutor.post {
                        // Only the ext and the success flag (errCode equal to 1) carry data; the
                        // other fields are empty or zero. If no callback is stored, the posted
                        // task does nothing.
                        val charge = Flow998_DataCharge("", orderExt, "", 0, errCode == 1, 0L)
                        SdkConstants.callbackHolder.value?.invoke(errCode, errMsg, charge)
                    }
                }
            }
        }
    }

    // ==================== 内部数据类 ====================

    data class ChargeTransactionsData(
        val callEvent: Int?,
        val trans: List<ChargeTransaction>,
        val direct: Boolean = false,
    ) {
        /**
         * Reports the transaction count rather than the items, so logs stay short.
         */
        override fun toString() = "callEvent=$callEvent,trans=${trans.size},direct=$direct"
    }

    companion object {
        private val LOG = ClassLogger(ChargeManager::class)

        /** Ties a store purchase to the launch that started it, in the purchase's profile id. */
        fun newTraceId(): String = UUID.randomUUID().toString().substring(0, 8)

        fun getLocale(): String {
            // "de" wins whenever the Unity flag is set; otherwise the account locale is used, and
            // if it is null the configured default is used.
            return if (UnityMessageTarget.useGermanLocale) "de"
            else SdkConstants.account.locale() ?: SdkConstants.config().defaultLocale
        }
    }
}
