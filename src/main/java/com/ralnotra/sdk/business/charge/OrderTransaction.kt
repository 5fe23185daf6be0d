/*
 * ChargeTransaction for an unfinished order reported by the server, keyed by its order sn and
 * product id. It reuses the order sn as its transaction id and does nothing on complete.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.charge.ChargeHandler.ChargeResult

open class OrderTransaction(_orderSn: String, _productId: String) :
    ChargeTransaction(false), ResultTransaction {
    private val orderSn = _orderSn
    private val productId = _productId

    init {
        // Starting as pending means saveVersion stores nothing for it until the status changes.
        status.value = 1
    }

    override fun getMerchantId(): String {
        return AdConfig.sdkConstants.config().merchantId
    }
    override fun getProductId(): String {
        return productId
    }
    /**
     * A null channel makes filterPreVerify return false for this type.
     */
    override fun getChannel(): String? {
        return null
    }
    override fun getOrderSn(): String {
        return orderSn
    }

    override fun getTransactionId(): String? {
        return orderSn
    }

    override fun complete() {
    }
    override fun buildExtras(products: ProductCatalog): Map<String, Any> {
        return mapOf()
    }

    open fun buildRequest(uid: String): ChargeResult {
        // Builds a ChargeResult carrying the uid, the sandbox flag, the order sn and the current
        // status value.
        return ChargeResult(uid, AdConfig.sdkConstants.config().isSandbox, 2, null, orderSn, status.value, null, true, "", null)
    }

    /** The server already holds this order, so its result is the one built here. */
    override fun verify(uid: String): ChargeResult = buildRequest(uid)
}
