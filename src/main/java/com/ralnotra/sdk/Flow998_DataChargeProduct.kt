package com.ralnotra.sdk

import org.json.JSONArray
import org.json.JSONObject

/** A store product with its local title and price. */
data class Flow998_DataChargeProduct(
    val productId: String,
    val title: String,
    val price: String,
    val currency: String,
    val productType: Int?,
) {
    private fun toJson(): JSONObject = JSONObject()
        .put("productId", productId).put("title", title).put("price", price).put("currency", currency)
        .put("productType", productType ?: JSONObject.NULL)

    override fun toString(): String = toJson().toString()

    companion object {
        /** The products as the JSON array Unity gets, in the list's order. */
        @JvmStatic
        fun encode(list: List<Flow998_DataChargeProduct>): String =
            JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }.toString()
    }
}
