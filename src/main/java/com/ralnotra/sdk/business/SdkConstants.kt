package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.login1.AccountStore
import com.ralnotra.sdk.business.login1.DeviceUser
import com.ralnotra.sdk.business.push.AnalyticsSender

/**
 * The SDK's settings and session as the login, charge and ad code reach them. Settings come from
 * [AppInfo] (the settings file); [AdConfig] reaches the same objects.
 */
object SdkConstants {
    val config: AppInfo get() = AppInfo.instance
    fun config(): AppInfo = AppInfo.instance
    fun appConfig(): AppInfo = AppInfo.instance
    fun isTestMode(): Boolean = config.testMode

    fun server(): SdkServer = currentServer()
    fun url(path: String): String = currentServer().baseUrl() + path
    fun buildUrl(path: String): String = url(path)

    /** The URL for a merchant's [tag]: one server serves every merchant. */
    fun buildUrl(tag: String?, path: String): String = url(path)

    /** The URL for an order's calls: one server serves every order. */
    fun apiUrl(orderSn: String, path: String): String = url(path)

    val reporter: AnalyticsSender get() = AnalyticsSender
    fun analyticsSender(): AnalyticsSender = AnalyticsSender

    /** The logged-in user of this run, under the names its readers use (login1.AccountStore). */
    val loginSession: AccountStore get() = AccountStore.instance
    val userStore: AccountStore get() = AccountStore.instance
    val userSession: AccountStore get() = AccountStore.instance
    val account: AccountStore get() = AccountStore.instance
    /** The device as a user: its install id. */
    fun getUserInfo(): DeviceUser = DeviceUser.instance

    /** The game's charge callback (chargeSetCallback); purchases are delivered to it. */
    val callbackHolder = kotlinx.atomicfu.atomic<((Int, String, com.ralnotra.sdk.Flow998_DataCharge) -> Unit)?>(null)
    /** 0: charging is off (charge_enabled), 2: the store is not connected yet, 1: ready. */
    fun chargeState(): Int = if (!config.chargeEnabled) 0 else if (AdConfig.connectionState.value == 1) 1 else 2

    /** Ads answer success at once without loading (settings skip_ads). */
    val skipAds: Boolean get() = com.ralnotra.sdk.business.init.InitSettings.getString("skip_ads") == "1"
    /** Seconds an ad preload may take; remote config's ad_load_timeout sets it. */
    val preloadTimeout: Int get() = AdConfig.adLoadTimeout.value
}
