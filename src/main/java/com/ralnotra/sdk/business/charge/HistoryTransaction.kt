package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.common.logger.AppLogger
import org.json.JSONObject

/** A past Play purchase no longer active on the store, sent so the server can settle it again. */
class HistoryTransaction(
    private val productId: String,
    private val purchaseToken: String,
    private val signature: String,
    private val purchaseTime: Long,
) : ChargeTransaction(true) {
    override fun getMerchantId(): String = AdConfig.sdkConstants.config().merchantId
    override fun getProductId(): String = productId
    override fun getChannel(): String = purchaseTime.toString()
    override fun getOrderSn(): String? = null
    override fun getTransactionId(): String = purchaseToken

    override fun payload(): String = JSONObject()
        .put("purchase_token", purchaseToken).put("signature", signature).put("purchase_time", purchaseTime).toString()

    override fun buildExtras(products: ProductCatalog): Map<String, Any> =
        mapOf("purchase_token" to purchaseToken, "history" to 1)

    /** A history record has nothing left to consume or acknowledge on the store. */
    override fun complete() {
        AppLogger.info { "history settled,product=$productId" }
    }
}
