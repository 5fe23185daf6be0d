/*
 * Interface for a cached ad tied to the Platform that loaded it; its network and type names both
 * default to that platform's ad name.
 */
package com.ralnotra.sdk.business.adloader

/**
 * A loaded ad as cached by its [Platform].
 */
interface PlatformAd {

    fun getEcpm(): Double

    fun isValid(now: Long): Boolean

    fun isExpired(now: Long): Boolean = !isValid(now)

    fun setFirstName(ecpm: Double, firstName: String) {}

    fun setSecondName(ecpm: Double, secondName: String) {}

    fun getLoader(): Platform

    fun getNetworkName(): String {
        return getLoader().getAdName()
    }

    fun getAdTypeName(): String {
        return getLoader().getAdName()
    }
}
