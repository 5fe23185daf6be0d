/*
 * Abstract ad slot that ties an ad id to its banner platform and its primary and fallback loaders,
 * and decides from init config whether the slot is on.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.init.InitConfig
import com.ralnotra.sdk.common.UnityMessageTarget

/**
 * One ad slot. Owns the ad id, the banner platform, the primary/fallback
 * loader choice and the enabled flag.
 */
abstract class AdSlot {
    abstract fun bannerPlatform(): BannerPlatform

    open val adId: String = UnityMessageTarget.defaultAdId()

    abstract fun interstitialPlatform(): Platform

    abstract fun getFallbackLoader(): Platform

    // The slot's rewarded and app-open platforms; interstitialPlatform() is its interstitial one.
    abstract fun rewardPlatform(): Platform?

    abstract fun appOpenPlatform(): Platform?

    abstract fun setPriority(priority: Int)

    // Hook for subclasses to read their settings; does nothing by default.
    open fun applyConfig(configGet: (String) -> String) {}

    open val overridden: Boolean = false

    /**
     * An overridden slot is on unless ad_<id>_disable is "1"; any other slot is off unless
     * ad_<id>_enable is "1".
     */
    fun isEnabled(): Boolean {
        if (overridden) {
            return InitConfig.getString("ad_${adId}_disable") != "1"
        }
        return InitConfig.getString("ad_${adId}_enable") == "1"
    }
}
