/*
 * Describes an ad unit by its type and an id, and builds a cache key from the app, channel, user
 * and that id.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdConfig

/**
 * 广告单元，未指定 id 时生成新的 id
 */
class AdUnit(
    override val adType: String,
    override val id: String = AdIdGenerator.next()
) : AdPayload {
    /**
     * Null parts become empty strings. For example, appId "a", channel null, subChannel "s", user
     * "u" and id "7" give "a^^s^u^7".
     */
    fun buildCacheKey(): String {
        return listOf(
            AdConfig.appConfig().appId,
            AdConfig.appConfig().channel() ?: "",
            AdConfig.appConfig().subChannel() ?: "",
            AdConfig.loginInfo.userId() ?: "",
            id
        ).joinToString("^")

    }
}
