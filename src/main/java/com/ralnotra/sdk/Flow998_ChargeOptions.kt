package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import com.ralnotra.sdk.common.util.getLong

/** A purchase as the game asks for it: the store product or the game's own product id, and the role. */
data class Flow998_ChargeOptions(
    val productId: String,
    val gameProductId: String?,
    val ext: String?,
    val roleId: String?,
    val roleName: String?,
    val serverId: String?,
    val roleLevel: Long?,
) {
    fun hasExt() = !ext.isNullOrEmpty()

    /** The same purchase for the store product [productId] (found from the game's product id). */
    fun clone(productId: String) = copy(productId = productId)

    companion object {
        /** The options from the game's JSON, or null when it is not a JSON object. */
        @JvmStatic
        fun parse(s: String): Flow998_ChargeOptions? {
            val map = ErrorFormatter.parseJson(s) ?: return null
            return Flow998_ChargeOptions(
                JsonFields.string(map, "productId", ""),
                JsonFields.optString(map, "gameProductId"),
                JsonFields.optString(map, "ext"),
                JsonFields.optString(map, "roleId"),
                JsonFields.optString(map, "roleName"),
                JsonFields.optString(map, "serverId"),
                map.getLong("roleLevel"),
            )
        }
    }
}
