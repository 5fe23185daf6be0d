package com.ralnotra.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.Clock
import org.json.JSONObject

/** A Play purchase: the server verifies it, then it is consumed or acknowledged on the store. */
class PlatformTransactionGoogle(val client: BillingClient, val purchase: Purchase) : ChargeTransaction(false) {
    /** launchPurchase's profile id: order sn ^ product id ^ product type ^ trace id. */
    private val profile = purchase.accountIdentifiers?.obfuscatedProfileId?.split("^")

    override fun getMerchantId(): String = AdConfig.sdkConstants.config().merchantId
    override fun getProductId(): String? = purchase.products.firstOrNull()
    override fun getChannel(): String = purchase.purchaseTime.toString()
    override fun getOrderSn(): String? = profile?.getOrNull(0)?.ifEmpty { null }
    override fun getTransactionId(): String = purchase.orderId ?: purchase.purchaseToken

    override fun payload(): String =
        JSONObject().put("data", purchase.originalJson).put("signature", purchase.signature).toString()

    /** The store reports the same purchase again after a launch or a query: the newest copy counts. */
    override fun replacesHead(): Boolean = true

    /** Consumables are used up at once; other products come back on every device of the account. */
    override fun needsCheck(type: Int): Boolean = type != 1

    override fun isMismatched(uid: String): Boolean {
        val owner = purchase.accountIdentifiers?.obfuscatedAccountId
        return !owner.isNullOrEmpty() && owner != Clock.hashId(uid)
    }

    override fun buildExtras(products: ProductCatalog): Map<String, Any> {
        val extras = mutableMapOf<String, Any>("purchase_token" to purchase.purchaseToken)
        products.priceOf(productId())?.let {
            extras["money"] = it.price
            extras["currency"] = it.currency
        }
        return extras
    }

    /** A consumable (pending after its verify) is consumed so it can be bought again; others acknowledged. */
    override fun complete() {
        val token = purchase.purchaseToken
        if (isPending()) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
                AppLogger.info { "consume,tran=${tranId()},code=${result.responseCode}" }
            }
        } else if (!purchase.isAcknowledged) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) { result ->
                AppLogger.info { "acknowledge,tran=${tranId()},code=${result.responseCode}" }
            }
        }
    }
}
