/*
 * Abstract banner ad bound to the banner platform that loaded it, giving its price, network name
 * and validity at a given time.
 */
package com.ralnotra.sdk.business.adloader

/**
 * A banner ad loaded and cached by its [BannerPlatform].
 */
abstract class AdPad(val platform: BannerPlatform) {

    fun getPlatformName(): String = platform.getName()

    abstract fun getEcpm(): Double

    abstract fun getNetworkName(): String

    abstract fun isValid(now: Long): Boolean

    open fun isReady(now: Long): Boolean = isValid(now)

    open fun setFirstName(ecpm: Double, firstName: String) {}

    open fun setSecondName(ecpm: Double, secondName: String) {}
}
