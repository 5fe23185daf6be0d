/*
 * Abstract ad info that reads its name and type from its platform on each access and always
 * reports the currency as USD.
 */
package com.ralnotra.sdk.business.adloader

/**
 * Ad info backed by a [Platform]: its name and type, priced in USD.
 */
abstract class AdInfo(private val platform: Platform) : AdInfoContract {

    override val adName: String
        get() = platform.getAdName()

    override val adType: String
        get() = platform.getAdType()

    override val currency: String
        get() = "USD"

    fun getLoader(): Platform = platform
}
