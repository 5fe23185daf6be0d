// Stands in for Google Play Billing (not served here): product details read from the stand-in's
// catalog file, and the purchases a test may hand to it.
package com.android.billingclient.api

import org.json.JSONObject
import java.io.File

/**
 * StubCatalog reads its file once, on first lookup, and answers only when the id and the type both
 * match.
 */
class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    override fun toString() = "ProductDetails($productId, $productType)"
}

class SkuDetails internal constructor(details: ProductDetails) {
    val sku = details.productId
    val title = details.name
    private val price = details.oneTimePurchaseOfferDetails?.let { PriceInfo(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode) }
        ?: details.subscriptionOfferDetails!!.last().pricingPhases.pricingPhaseList.last().let {
            PriceInfo(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
        }
    /**
     * Unlike the library, where this is empty unless an introductory offer exists, it holds the
     * regular price: the one-time price, or a subscription's last pricing phase.
     */
    val introductoryPrice = price.formatted
    val priceAmountMicros = price.micros
    val priceCurrencyCode = price.currency

    private class PriceInfo(val formatted: String, val micros: Long, val currency: String)
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

/** A purchase as the store reports it: [originalJson] holds its fields. */
class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val products: List<String> = listOf(json.optString("productId"))
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseTime: Long = json.optLong("purchaseTime")
    /**
     * The JSON value is taken as it is, while the library turns a JSON 4 into PENDING and any
     * other value into PURCHASED.
     */
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    val accountIdentifiers = AccountIdentifiers(
        json.optString("obfuscatedAccountId").ifEmpty { null },
        json.optString("obfuscatedProfileId").ifEmpty { null },
    )

    override fun toString() = "Purchase($originalJson)"
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> = listOf(json.optString("productId"))
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseTime: Long = json.optLong("purchaseTime")
}

/**
 * The store's products, from the file named by the system property `billing.catalog`, else
 * `stubs/billing-catalog.json` under the working directory (the project root under Maven).
 */
internal object StubCatalog {
    private val products: Map<String, ProductDetails> by lazy {
        val file = File(System.getProperty("billing.catalog") ?: "stubs/billing-catalog.json")
        val array = JSONObject(file.readText()).getJSONArray("products")
        (0 until array.length()).associate { i ->
            val p = array.getJSONObject(i)
            val id = p.getString("productId")
            val type = p.getString("type")
            val price = p.getString("formattedPrice")
            val micros = p.getLong("priceMicros")
            val currency = p.getString("currency")
            id to if (type == BillingClient.ProductType.SUBS) {
                val phase = ProductDetails.PricingPhase(price, micros, currency)
                val offer = ProductDetails.SubscriptionOfferDetails(p.optString("offerToken", id), ProductDetails.PricingPhases(listOf(phase)))
                ProductDetails(id, type, p.getString("name"), null, listOf(offer))
            } else {
                ProductDetails(id, type, p.getString("name"), ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency), null)
            }
        }
    }

    fun details(id: String, type: String): ProductDetails? = products[id]?.takeIf { it.productType == type }
}
