package com.ralnotra.sdk.business

import android.content.pm.ApplicationInfo
import com.ralnotra.sdk.business.init.InitSettings
import kotlinx.atomicfu.atomic
import java.util.UUID

/** The settings and session holder that the init, ad and charge code reach; see [SdkConstants]. */
object AdConfig {
    val sdkConstants = SdkConstants
    val appConfig: AppInfo get() = AppInfo.instance
    fun appConfig(): AppInfo = AppInfo.instance
    fun appInfo(): AppInfo = AppInfo.instance
    fun remoteConfig(): AppInfo = AppInfo.instance
    fun loginSettings(): AppInfo = AppInfo.instance
    /** The game's role (pushRoleInfo) and user, for ad and purchase reports. */
    internal val loginInfo get() = com.ralnotra.sdk.SdkModules.RoleInfo
    fun settings(): AppInfo = AppInfo.instance
    fun serverUrl(): String = currentServer().baseUrl()
    val account: com.ralnotra.sdk.business.login1.AccountStore get() = SdkConstants.account
    fun account(): com.ralnotra.sdk.business.login1.AccountStore = SdkConstants.account
    val user: com.ralnotra.sdk.business.login1.AccountStore get() = SdkConstants.account
    fun buildUrl(tag: String?, path: String): String = SdkConstants.buildUrl(tag, path)

    /** The name of a purchase's ticket part in a request ([ChargeApi]). */
    const val bodyIdTicket = "ticket"

    /** This run's id, to tell runs apart in logs. */
    private val runId = UUID.randomUUID().toString()
    fun sessionId(): String = runId

    /** The ids a banner's cache key names: app, logged-in user and device ([identity]), and this run. */
    fun identity(): AdIdentity = AdIdentity
    val session = AdRun

    object AdIdentity {
        val appId: String get() = AppInfo.instance.appId
        fun userId(): String? = com.ralnotra.sdk.business.login1.AccountStore.instance.userId()
        fun deviceId(): String? = com.ralnotra.sdk.common.DeviceInfo.deviceId()
    }

    object AdRun {
        fun id(): String? = sessionId()
    }

    /** Set once init has run its setup; reported in Flow998_DataInit. */
    val readyState = atomic(false)
    /** Seconds an ad load may take (remote config ad_load_timeout). */
    val adLoadTimeout = atomic(30)
    val doubleBannerEnabled = atomic(false)
    /** The billing store's connection: 1 once set up, 0 before that and after a disconnect. */
    val connectionState = atomic(0)
    fun setConnectionState(fn: (Int) -> Int) {
        connectionState.value = fn(connectionState.value)
    }
    /** Settings login_limit: bit mask of login analytics to leave out. */
    val loginLimiter = BitFlags { InitSettings.getString("login_limit").toIntOrNull() ?: 0 }

    private val abId = AbIdHolder()
    fun abIdHolder(): AbIdHolder = abId

    class BitFlags(private val bits: () -> Int) {
        fun isSet(mask: Int): Boolean = bits() and mask != 0
    }

    /** The AB-test group id of the last AB config. */
    class AbIdHolder {
        @Volatile
        private var id: String? = null
        fun current(): String? = id
        fun update(value: String?) {
            id = value
        }
    }

    /** An ad slot's settings, read from the app's manifest meta-data. */
    class ApplicationInfoConfig(private val info: ApplicationInfo) : (String) -> String {
        override fun invoke(key: String): String = info.metaData?.get(key)?.toString() ?: ""
    }
}
