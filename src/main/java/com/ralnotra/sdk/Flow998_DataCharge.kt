package com.ralnotra.sdk

import org.json.JSONObject

/** A paid order as the game gets it; [notify] tells the game the order still waits for chargeFinish. */
data class Flow998_DataCharge(
    val orderSn: String,
    val ext: String,
    val productId: String,
    val productType: Int,
    val notify: Boolean,
    val amount: Long,
) {
    override fun toString(): String = JSONObject()
        .put("orderSn", orderSn).put("ext", ext).put("productId", productId).put("productType", productType)
        .put("notify", notify).put("amount", amount).toString()
}
