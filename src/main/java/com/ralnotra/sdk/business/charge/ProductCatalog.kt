package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.logger.ClassLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * The products the game sells: their types from the backend (1 consumable, 2 non-consumable,
 * 3 subscription), the game's own ids for them and the prices the store last gave.
 */
class ProductCatalog {
    class TypeInfo(val productType: Int, val gameProductId: String?)
    class Price(val price: String, val currency: String)

    private val types = ConcurrentHashMap<String, TypeInfo>()
    private val prices = ConcurrentHashMap<String, Price>()

    fun putTypes(list: Map<String, TypeInfo>, tag: String?) {
        LOG.info { "putTypes,tag=$tag,size=${list.size}" }
        types.putAll(list)
    }

    /** The server's order or verify reply tells a product's type; it replaces the known one. */
    fun saveProductType(productId: String, productType: Int) {
        types[productId] = TypeInfo(productType, types[productId]?.gameProductId)
    }

    fun typeInfo(productId: String): TypeInfo? = types[productId]

    fun typeOf(productId: String): Int? = types[productId]?.productType

    /** The ids of one type; 0 stands for every type. */
    fun idsOfType(type: Int): List<String> = types.filter { type == 0 || it.value.productType == type }.keys.toList()

    fun productIdOf(gameProductId: String?): String? =
        types.entries.firstOrNull { it.value.gameProductId == gameProductId }?.key

    fun isValid(): Boolean = types.isNotEmpty()

    fun all(): Map<String, TypeInfo> = types

    fun updatePrice(productId: String, price: String, currency: String) {
        prices[productId] = Price(price, currency)
    }

    fun priceOf(productId: String): Price? = prices[productId]

    companion object {
        private val LOG = ClassLogger(ProductCatalog::class)
    }
}
