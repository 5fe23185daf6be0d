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

    /** The network layer that served the ad, as the play and view reports name it. */
    abstract fun unionName(): String

    /** The placement (ad unit) the ad was loaded for. */
    abstract fun getPlacement(): String

    open fun isReady(now: Long): Boolean = isValid(now)

    open fun setFirstName(ecpm: Double, firstName: String) {}

    open fun setSecondName(ecpm: Double, secondName: String) {}
}
