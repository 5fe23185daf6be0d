/*
 * Describes a payment channel with defaults for every method, so by default a platform is
 * unavailable, has no channel name and builds no pay params.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_ChargeOptions

interface ChargePlatform {
    val chargeTag: String
    val isAvailable: Boolean
        get() = false
    fun getChannelName(): String? {
        return null
    }
    fun onStatusChanged(status: Int) {}
    fun onError(message: String?) {}
    fun onPlatformEvent(id: Int) {}
    fun openSubscriptionSettings(sku: String?)
    fun buildPayParams(product: PlatformProduct?, options: Flow998_ChargeOptions): Map<String, String>? {
        return null
    }
}
