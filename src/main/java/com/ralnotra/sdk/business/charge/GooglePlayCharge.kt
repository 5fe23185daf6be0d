/*
 * Connects the charge manager to Google Play Billing. init builds the BillingClient. Its purchase
 * listener turns each purchase result into a ChargeTransactions post or a failure status, and its
 * connection listener retries every five seconds after transient failures. Product lookups
 * (getProductLocales, which can fall back to querySkuDetails) and purchase recovery
 * (queryPurchases) run one async query per product type. An EventBus counter callback collects
 * their results and posts one merged result. launchPurchase stores the Charge event id in
 * pendingEventId so the listener can answer that launch. The first completed recovery triggers
 * onChargeGoogleFirstRecoverySuccess, which replays history purchases that are no longer active.
 * init must run first, because several methods dereference billingClient with !!.
 */
package com.ralnotra.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.ActivityRequestRegistry
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpUtils
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.storage.Database
import com.ralnotra.sdk.common.storage.SharedStorage
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration.Companion.seconds

/**
 * One instance serves one ChargeManager. The manager supplies the product partitioning and the
 * productStore type lookups used when querying and launching purchases.
 */
internal class GooglePlayCharge(val manager: ChargeManager) : ChargePlatform {
    override val chargeTag: String
        get() = AdConfig.appConfig.googleChargeTag

    val responsePath: String
        get() = "/sdk/api/response/100"

    val responseId: String
        get() = "100"

    /**
     * Null until init builds it, and never reset afterwards. The purchase listener, the reconnect
     * closures and every query read this field rather than a captured copy.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds the event id waiting for the outcome of the current billing flow. launchPurchase sets
     * it, and onPurchasesUpdated takes and clears it with getAndSet(null), so one launch gets at
     * most one reply. An update that arrives with nothing pending finds null and still posts its
     * transactions, with a null event.
     */
    private val pendingEventId = atomic<Int?>(null)
    /**
     * Ensures ChargeGoogleFirstRecoverySuccess is posted by only the first recovery that completes
     * on this instance. compareAndSet makes this hold even if two recoveries finish concurrently.
     */
    private val recoveryStarted = atomic(false)

    override val isAvailable: Boolean
        get() = false

    override fun onPlatformEvent(id: Int) {
    }

    fun init() {
        // The handler reads manager.productStore types, so it is registered as dependent on
        // ChargeProductTypes.
        EventBus.register(
            "ChargeGoogleFirstRecoverySuccess",
            EventHandler<Set<String>, Any?>(
                LifecycleEvent.ChargeGoogleFirstRecoverySuccess.ordinal,
                ::onChargeGoogleFirstRecoverySuccess,
            ).dependsOn(LifecycleEvent.ChargeProductTypes.ordinal)
        )
        // Requires a current activity. If there is none, the !! throws and no client is built.
        val activity = ActivityHolder.currentActivity!!
        billingClient = BillingClient.newBuilder(activity)
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    list: MutableList<Purchase>?
                ) {
                    // The pending id is cleared before the response code is examined, so a success
                    // and a failure both consume it exactly once.
                    val eventId = pendingEventId.getAndSet(null)
                    AppLogger.debug { "onPurchasesUpdated - $billingResult, list - $list" }
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            val dataList = mutableListOf<ChargeTransaction>()
                            // An OK result with a null or empty list still posts an empty
                            // transaction list, so the waiting event gets an answer.
                            if (!list.isNullOrEmpty()) {
                                for (item in list) {
                                    // Pending purchases are not yet paid, so they are not turned
                                    // into transactions.
                                    if (item.purchaseState == Purchase.PurchaseState.PENDING) {
                                        continue
                                    }
                                    dataList.add(
                                        PlatformTransactionGoogle(
                                            billingClient!!,
                                            item
                                        )
                                    )
                                }
                            }
                            // Delivers the finished purchases together with the waiting event id
                            // (possibly null). The return skips the error reporting and status
                            // posting below, which only failures need.
                            EventBus.post(
                                LifecycleEvent.ChargeTransactions.ordinal,
                                ChargeManager.ChargeTransactionsData(eventId, dataList),
                                true,
                            )
                            return
                        }

                        // Each non-OK response code maps to one AdStatus. The value of the when is
                        // passed to the also block, which reports the error and answers the
                        // waiting event.
                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            AdStatus.ChargeTransactionCancel
                        }

                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            AdStatus.ChargeTransactionOwned
                        }

                        // A service timeout and an unavailable service are both treated as a
                        // transaction timeout.
                        BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                            AdStatus.ChargeTransactionTimeout
                        }

                        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                            AdStatus.ChargeParamsError
                        }

                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                            AdStatus.ChargeProductFail
                        }

                        // Billing being unavailable and a missing feature both mean this device
                        // cannot charge.
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> AdStatus.ChargeNotSupport
                        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> AdStatus.ChargeNotSupport
                        else -> {
                            AdStatus.ChargeTransactionFail
                        }
                    }.also { status ->
                        if (status != AdStatus.ChargeTransactionCancel) {
                            // A user cancellation is the only outcome not sent to the error
                            // reporter. Every other failure code is reported with its numeric
                            // value.
                            ErrorReporter.report(
                                ErrorReport(
                                    "charge_error",
                                    "code=${billingResult.responseCode}"
                                )
                            )
                        }
                        // Answers only a launch that was pending. For example, a user closes the
                        // sheet: USER_CANCELED maps to ChargeTransactionCancel, and
                        // post(Charge.ordinal, 0, ChargeTransactionCancel.ordinal) is sent without
                        // an error report.
                        eventId?.also {
                            EventBus.post(it, 0, status.ordinal)
                        }
                    }
                }

            })
            .enablePendingPurchases()
            .build()
        // The connection is set up asynchronously. Queries and launches issued before OK arrives
        // rely on the ChargeCan post below.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (val code = billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Connection state is 1 while connected and is reset to 0 when the service
                        // disconnects.
                        AdConfig.setConnectionState { 1 }
                        // Charges that came before the connection wait for this (ChargeManager.callCharge).
                        EventBus.post(LifecycleEvent.ChargeCan.ordinal, 1, AdStatus.Success.ordinal)
                    }

                    // Transient codes retry after five seconds by calling startConnection with
                    // this same listener. The loop continues until OK or a non-transient code
                    // arrives.
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        TaskExecutor.schedule(5.0.seconds) {
                            billingClient!!.startConnection(this)
                        }
                    }

                    else -> {
                        // Any other setup code is only reported. There is no retry, and ChargeCan
                        // is not posted.
                        ErrorReporter.report(ErrorReport("charge startConnection-$code"))
                    }
                }
            }

            // A dropped service marks the connection as down and reconnects after five seconds
            // with the same listener.
            override fun onBillingServiceDisconnected() {
                AdConfig.setConnectionState { 0 }
                TaskExecutor.schedule(5.0.seconds) {
                    billingClient!!.startConnection(this)
                }
            }

        })
    }

    /**
     * Builds a new storage object on each call, backed by a SharedStorage tagged "charge" whose
     * path list starts with the default paths.
     */
    fun loadStorage(): ChargeStorage {
        val paths = mutableListOf<String>()
        ChargeStorageImpl.addDefaultPaths(paths)
        return ChargeStorageImpl(
            SharedStorage(
                tag = "charge",
                pathList = paths,
            )
        )
    }

    /**
     * Gathers every owned purchase of both product types and posts them as one ChargeTransactions
     * event answering eventId. The first successful gather also starts history recovery.
     */
    fun queryPurchases(eventId: Int) {
        // Type 1 becomes INAPP and type 0 becomes SUBS (see skuType below). The list size sets how
        // many reports the callback waits for.
        val types = listOf<Int>(0, 1)
        val transactions = mutableListOf<ChargeTransaction>()
        // Called once per finished query; completed == -1 once all of them have reported
        val callbackId = EventBus.register(types.size) { completed: Int, data: MutableList<ChargeTransaction>?, _: EventHandlerContext ->
            data?.also {
                // A type whose query failed reports null and adds nothing, so the other type's
                // purchases still come through.
                transactions += it
            }
            // With two types, the callback runs once per query. Only after both have reported, in
            // either order, does completed equal -1 and the merged list get posted.
            if (completed == -1) {
                // Later recoveries skip the first-recovery event but still post their transactions
                // below.
                if (recoveryStarted.compareAndSet(false, true)) {
                    // Acknowledged purchases count as still active. The cast holds because this
                    // method only adds PlatformTransactionGoogle objects.
                    val activeProductIds = transactions
                        .filter { transaction ->
                            (transaction as PlatformTransactionGoogle).purchase.isAcknowledged
                        }
                        .mapTo(mutableSetOf()) { transaction ->
                            transaction.productId()
                        }
                    EventBus.post(
                        LifecycleEvent.ChargeGoogleFirstRecoverySuccess.ordinal,
                        activeProductIds,
                    )
                }
                // Posted on every gather, even when both queries failed and the list is empty.
                EventBus.post(
                    LifecycleEvent.ChargeTransactions.ordinal,
                    ChargeManager.ChargeTransactionsData(
                        eventId,
                        transactions,
                    )
                )
            }
        }
        for (type in types) {
            val skuType = if (type == 1) {
                BillingClient.ProductType.INAPP
            } else {
                BillingClient.ProductType.SUBS
            }
            // Each type's query is submitted under callbackId, so its result is counted by the
            // callback registered above.
            ActivityRequestRegistry.submit(callbackId) {
                billingClient?.also {
                    val params = QueryPurchasesParams
                        .newBuilder()
                        .setProductType(skuType)
                        .build()
                    it.queryPurchasesAsync(params) { result, purchases ->
                        val responseCode = result.responseCode
                        AppLogger.info {
                            "chargeRecovery, responseCode=$responseCode, list=${purchases.size}"
                        }
                        // Pending purchases are dropped here just as in the purchase listener, so
                        // recovery and live purchases apply the same rule.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            val list = mutableListOf<ChargeTransaction>()
                            for (purchase in purchases) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                    continue
                                }
                                list += PlatformTransactionGoogle(
                                    client = billingClient!!,
                                    purchase = purchase,
                                )
                            }
                            EventBus.post(callbackId, list, true)
                        } else {
                            ErrorReporter.report(
                                Exception("queryPurchasesAsync fail,code=$responseCode")
                            )
                            // Null is posted on failure so the counter still advances and the
                            // gather can complete.
                            EventBus.post(callbackId, null, true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Older SKU-details query, used when the product-details API is unsupported. Type 0 means
     * in-app and any other value means subscription, matching getProductLocales. It posts to
     * eventId a map keyed by SKU, or null.
     */
    private fun querySkuDetails(type: Int, skus: List<String>, eventId: Int) {
        ActivityRequestRegistry.submit(eventId) {
            val builder = SkuDetailsParams.newBuilder()
            if (type == 0) {
                builder.setType(BillingClient.SkuType.INAPP).setSkusList(skus)
            } else {
                builder.setType(BillingClient.SkuType.SUBS).setSkusList(skus)
            }
            billingClient!!.querySkuDetailsAsync(builder.build()) { res, list ->
                val code = res.responseCode
                // An OK result with no SKUs is treated like a failure but is not reported, because
                // the code is not an error.
                if (code == BillingClient.BillingResponseCode.OK && !list.isNullOrEmpty()) {
                    val result = mutableMapOf<String, PlatformProduct>()
                    for (sku in list) {
                        // The price comes from priceAmountMicros through AmountFormatter. The
                        // introductory price is the store's own string.
                        result[sku.sku] = PlatformProduct(
                            raw = sku,
                            id = sku.sku,
                            name = sku.title,
                            introductoryPrice = sku.introductoryPrice,
                            price = AmountFormatter.formatAmount(sku.priceAmountMicros),
                            currency = sku.priceCurrencyCode,
                        )
                    }
                    EventBus.post(eventId, result, true)
                } else {
                    if (code != BillingClient.BillingResponseCode.OK) {
                        ErrorReporter.report(
                            Exception(
                                "sku code-$code,msg-${res.debugMessage}"
                            )
                        )
                    }
                    EventBus.post(eventId, null, true)
                }
            }
        }
    }

    /**
     * Resolves localized product data for ids and posts one map from product id to PlatformProduct
     * to eventId. Ids the store did not return are missing from the map.
     */
    fun getProductLocales(ids: List<String>, flags: Int, eventId: Int) {
        AppLogger.debug { "getProductLocales, list - $ids" }
        // Splits the ids into in-app and subscription lists using the manager's knowledge of
        // product types.
        val (inapps, subs) = manager.partitionByType(ids)
        // Only non-empty groups get a query, so the callback count matches the queries submitted.
        // For example, ids containing only subscriptions give types {1} and a single query.
        val types = mutableSetOf<Int>()
        if (inapps.isNotEmpty()) {
            types += 0
        }
        if (subs.isNotEmpty()) {
            types += 1
        }
        val result = mutableMapOf<String, PlatformProduct>()
        val callbackId = EventBus.register(types.size) { completed: Int, data: MutableMap<String, PlatformProduct>?, _: EventHandlerContext ->
            data?.also {
                // Maps from both types are merged. A product id present in both would keep
                // whichever result arrived last.
                result += it
            }
            if (completed == -1) {
                AppLogger.info { "getProductLocales, totalMap - $result" }
                // The merged map is posted even if one or both queries failed, so the caller may
                // get a partial or empty map.
                EventBus.post(eventId, result)
            }
        }
        for (type in types) {
            ActivityRequestRegistry.submit(callbackId) {
                val builder = QueryProductDetailsParams.newBuilder()
                if (type == 0) {
                    val newList: MutableList<QueryProductDetailsParams.Product> = ArrayList(inapps.size)
                    for (inApp in inapps) {
                        newList += QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(inApp)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                    builder.setProductList(newList)
                } else {
                    val newList: MutableList<QueryProductDetailsParams.Product> = ArrayList(subs.size)
                    for (sub in subs) {
                        newList += QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(sub)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                    builder.setProductList(newList)
                }
                billingClient!!.queryProductDetailsAsync(builder.build()) { res, list ->
                    val code = res.responseCode
                    // An OK result with an empty list posts null, just as a failure does.
                    if (code == BillingClient.BillingResponseCode.OK && list.isNotEmpty()) {
                        val map = mutableMapOf<String, PlatformProduct>()
                        for (item in list) {
                            when (item.productType) {
                                BillingClient.ProductType.INAPP -> {
                                    // An in-app product is expected to carry one-time offer
                                    // details. If they are missing, !! throws inside this
                                    // callback.
                                    val offerDetails = item.oneTimePurchaseOfferDetails!!
                                    map[item.productId] = PlatformProduct(
                                        raw = item,
                                        id = item.productId,
                                        name = item.name,
                                        introductoryPrice = offerDetails.formattedPrice,
                                        price = AmountFormatter.formatAmount(offerDetails.priceAmountMicros),
                                        currency = offerDetails.priceCurrencyCode,
                                    )
                                }

                                BillingClient.ProductType.SUBS -> {
                                    // For a subscription, the last pricing phase of the last offer
                                    // supplies the price. A product without any offer or phase is
                                    // left out of the map.
                                    val offerDetails = item.subscriptionOfferDetails?.lastOrNull()
                                    val pricing = offerDetails
                                        ?.pricingPhases
                                        ?.pricingPhaseList
                                        ?.lastOrNull()
                                    if (pricing != null) {
                                        map[item.productId] = PlatformProduct(
                                            raw = item,
                                            id = item.productId,
                                            name = item.name,
                                            introductoryPrice = pricing.formattedPrice,
                                            price = AmountFormatter.formatAmount(pricing.priceAmountMicros),
                                            currency = pricing.priceCurrencyCode,
                                        )
                                    }
                                }
                            }
                        }
                        EventBus.post(callbackId, map, true)
                    } else {
                        if (code != BillingClient.BillingResponseCode.OK) {
                            ErrorReporter.report(
                                Exception(
                                    "code-$code,msg-${res.debugMessage}"
                                )
                            )
                            // Product details API not supported: fall back to the SKU details API
                            if (code == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                // Passing callbackId makes the SKU results count toward the same
                                // gather. The return prevents a null post here, which would count
                                // this type twice.
                                querySkuDetails(
                                    type = type,
                                    skus = if (type != 0) subs else inapps,
                                    eventId = callbackId,
                                )
                                return@queryProductDetailsAsync
                            }
                        }
                        // Null still advances the counter, so the other type's products are not
                        // held back.
                        EventBus.post(callbackId, null, true)
                    }
                }
            }
        }
    }

    /**
     * Opens the purchase sheet for one product. The outcome arrives later through
     * onPurchasesUpdated, which answers the Charge event.
     */
    fun launchPurchase(product: PlatformProduct, orderSn: String?, trackingData: JsonObject?) {
        val flowParams = BillingFlowParams.newBuilder()
        // raw holds ProductDetails when getProductLocales succeeded, or SkuDetails when it fell
        // back to querySkuDetails.
        if (product.raw is ProductDetails) {
            val productDetails = product.raw
            val list: List<BillingFlowParams.ProductDetailsParams>? =
                when (productDetails.productType) {
                    BillingClient.ProductType.SUBS -> {
                        productDetails.subscriptionOfferDetails?.let { offers ->
                            val offerToken = offers[0].offerToken
                            flowParams.run {
                                listOf(
                                    BillingFlowParams.ProductDetailsParams
                                        .newBuilder()
                                        .setOfferToken(offerToken)
                                        .setProductDetails(productDetails)
                                        .build()
                                )
                            }
                        }
                    }

                    BillingClient.ProductType.INAPP -> {
                        flowParams.run {
                            listOf(
                                BillingFlowParams.ProductDetailsParams
                                    .newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                            )
                        }
                    }

                    else -> {
                        null
                    }
                }
            // An unsupported product type, or a subscription without offers, is answered as not
            // supported right away. pendingEventId is left untouched.
            if (list == null) {
                EventBus.post(
                    LifecycleEvent.Charge.ordinal,
                    0,
                    AdStatus.ChargeNotSupport.ordinal,
                )
                return
            }
            flowParams.setProductDetailsParamsList(list)
        } else {
            ErrorReporter.report(Exception("charge use sku"))
            // Any raw value that is not ProductDetails is cast to SkuDetails.
            flowParams.setSkuDetails((product.raw as SkuDetails))
        }
        val traceId = ChargeManager.newTraceId()
        // The profile id packs the order number (empty if null), product id, stored product type
        // and trace id, joined by ^. For example, orderSn "A1", product "p", type 0 and trace "t"
        // give "A1^p^0^t". The account id is Clock.hashId of the user id.
        val billingFlowParams = flowParams
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(Clock.hashId(AdConfig.account().userId()))
            .setObfuscatedProfileId("${orderSn ?: ""}^${product.id}^${manager.productStore.typeOf(product.id)}^$traceId")
            .build()
        try {
            // Set before launching so the listener, which may fire on any later update, can find
            // the event to answer.
            pendingEventId.value = LifecycleEvent.Charge.ordinal
            billingClient!!.launchBillingFlow(ActivityHolder.currentActivity!!, billingFlowParams)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            // A status is posted only if the listener has not already taken the id, so the Charge
            // event never gets two answers.
            if (pendingEventId.compareAndSet(LifecycleEvent.Charge.ordinal, null)) {
                EventBus.post(
                    LifecycleEvent.Charge.ordinal,
                    0,
                    AdStatus.ChargeTransactionFail.ordinal,
                )
            }
        }
    }

    /**
     * Runs once after the first recovery. It reissues history purchases of the relevant types
     * whose products are no longer active, as HistoryTransaction objects with no waiting event.
     */
    private fun onChargeGoogleFirstRecoverySuccess(
        eventId: Int,
        activeProductIds: Set<String>,
        ctx: EventHandlerContext,
    ) {
        AppLogger.info {
            "activeProductIds - $activeProductIds"
        }

        // Both types are queried independently with no gathering. Each one posts its own
        // transactions when it has any.
        for (type in listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams
                    .newBuilder()
                    .setProductType(type)
                    .build()
            ) { result, history ->
                val responseCode = result.responseCode
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    ErrorReporter.report(
                        Exception("queryPurchaseHistoryAsync fail,code=$responseCode")
                    )
                } else {
                    val list = mutableListOf<ChargeTransaction>()
                    history?.forEach { item ->
                        val productId = item.products.getOrNull(0) ?: return@forEach
                        val productType = manager.productStore.typeOf(productId)
                        // Products with an unknown type (null) and products of type 1 are not
                        // reissued.
                        if (productType != null && productType != 1) {
                            AppLogger.debug {
                                "queryPurchaseHistoryAsync - ${item.originalJson}"
                            }
                            // Still-active products are not reissued
                            if (productId !in activeProductIds) {
                                list += HistoryTransaction(
                                    productId = productId,
                                    purchaseToken = item.purchaseToken,
                                    signature = item.signature,
                                    purchaseTime = item.purchaseTime.takeIf {
                                        // A missing or non-positive purchase time is replaced by
                                        // the current time.
                                        it > 0
                                    } ?: Clock.now(),
                                )
                            }
                        }
                    }
                    // Empty results post nothing. callEvent is null because no caller is waiting
                    // on this replay.
                    if (list.isNotEmpty()) {
                        EventBus.post(
                            LifecycleEvent.ChargeTransactions.ordinal,
                            ChargeManager.ChargeTransactionsData(
                                callEvent = null,
                                trans = list,
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the store's subscription management page for this app, narrowed to one SKU when sku is
     * non-empty.
     */
    override fun openSubscriptionSettings(sku: String?) {
        val page = "https://play.google.com/store/account/subscriptions?id=${ActivityHolder.currentActivity!!.packageName}"
        val urlOnly = if (!sku.isNullOrEmpty()) {
            "$page&sku=${HttpUtils.encode(sku)}"
        } else {
            page
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlOnly)
            // Restricting the intent to the store app means a device without it throws, for
            // example ActivityNotFoundException. The catch reports that instead of crashing.
            intent.setPackage("com.android.vending")
            // Needed because the activity may be started outside the current task's normal flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(ActivityHolder.currentActivity!!, intent)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    /** The notify records live in the charge database, whose schema DbNotifyRecord gives. */
    private val notifyRecord by lazy {
        // Created lazily, so the database opens on the first notifyStore call. The table-creation
        // statements come from DbNotifyRecord.createTable.
        DbNotifyRecord(Database("flow998_charge", mutableListOf<String>().also { DbNotifyRecord.createTable(it) }))
    }

    /**
     * Every call returns the same lazily built record store.
     */
    fun notifyStore(): NotifyStore = notifyRecord

    /**
     * Shows the amount dialog only when both strings are non-empty and the image actually loads.
     * Otherwise nothing is shown and no error is posted.
     */
    fun showPayPopup(imageUrl: String?, url: String?) {
        if (!imageUrl.isNullOrEmpty() && !url.isNullOrEmpty()) {
            ResourceHelper.loadBitmap(imageUrl) { bitmap ->
                if (bitmap != null) {
                    ChargeAmountDialog().showAmountDialog(bitmap, url)
                }
            }
        }
    }

    companion object {
        // Starts the activity through SafeDK's call logging
        @JvmStatic
        fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
            // Logs the call before starting the activity.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored rather than passed to startActivity.
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
