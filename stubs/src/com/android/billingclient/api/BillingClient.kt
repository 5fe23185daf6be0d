// Stands in for Google Play Billing (not served here): a billing client that connects at once,
// answers product queries from stubs/billing-catalog.json and answers every purchase unpaid.
// Only a test may make a purchase succeed, through BillingClient.purchaseHook.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Each call posts its answer to the main looper, so listeners run after the call returns, with
 * code OK except the unpaid flow's USER_CANCELED.
 */
class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(code=$responseCode, msg=$debugMessage)"
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(result: BillingResult, history: List<PurchaseHistoryRecord>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        /**
         * These three are 8, 9 and 10 here, while the library gives them -3, -1 and -2 and uses 8
         * for ITEM_NOT_OWNED.
         */
        const val SERVICE_TIMEOUT = 8
        const val SERVICE_DISCONNECTED = 9
        const val FEATURE_NOT_SUPPORTED = 10
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * build() here never throws. The library's throws without a listener or without
         * enablePendingPurchases, which does nothing here.
         */
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private val ok get() = BillingResult(BillingResponseCode.OK)

    fun startConnection(listener: BillingClientStateListener) {
        // The connection never fails or drops here, so onBillingServiceDisconnected is never
        // called.
        main.post { listener.onBillingSetupFinished(ok) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val list = params.products.mapNotNull { StubCatalog.details(it.productId, it.productType) }
        main.post { listener.onProductDetailsResponse(ok, list) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val list = params.skus.mapNotNull { StubCatalog.details(it, params.type)?.let(::SkuDetails) }
        main.post { listener.onSkuDetailsResponse(ok, list) }
    }

    /** Nothing is ever bought here, so nothing is owned. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post { listener.onQueryPurchasesResponse(ok, emptyList()) }
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        main.post { listener.onPurchaseHistoryResponse(ok, emptyList()) }
    }

    /** The flow opens and the buyer leaves it unpaid, unless a test has set [purchaseHook]. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post {
            val bought = purchaseHook?.invoke(params)
            if (bought == null) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null)
            } else {
                listener?.onPurchasesUpdated(ok, bought.toMutableList())
            }
        }
        return ok
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post { listener.onConsumeResponse(ok, params.purchaseToken) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(ok) }
    }

    companion object {
        /** Test seam: null (unpaid) unless a test sets it; it returns the purchases a flow makes. */
        @JvmStatic
        var purchaseHook: ((BillingFlowParams) -> List<Purchase>?)? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
