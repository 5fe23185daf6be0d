package com.ralnotra.sdk.business

import com.norrivex.cooking.school.chef.BuildConfig
import com.ralnotra.sdk.business.init.InitSettings

/** The app's settings as the SDK uses them, read from [InitSettings] on each use. */
class AppInfo private constructor() {
    private fun s(key: String) = InitSettings.getString(key)
    private fun flag(key: String) = s(key).let { it == "1" || it == "true" }

    val appId: String get() = BuildConfig.APPLICATION_ID
    fun appId() = appId
    fun appKey() = s("app_key")
    fun secret() = s("app_secret")
    /** Ties a web sign-in back to this app. */
    fun sessionKey() = "$appId^${appKey()}"
    val channel: String get() = s("channel")
    fun channel(): String? = channel.ifEmpty { null }
    fun subChannel(): String? = s("sub_channel").ifEmpty { null }
    fun packageCode() = s("package_code")
    fun clientId() = s("gg_client_id")
    fun userUrl() = s("user_url")
    fun privacyUrl() = s("privacy_url")

    /** The game's version, handed over in init options. */
    var appVersion: String = BuildConfig.VERSION_NAME
        private set

    fun setAppVersion(v: String) {
        if (v.isNotEmpty()) appVersion = v
    }

    val googleChargeTag: String get() = s("charge_tag")
    val merchantId: String get() = s("merchant_id")
    /** The merchant whose server grants bonuses. */
    val apiHost: String get() = merchantId
    val chargeEnabled: Boolean get() = flag("charge_enabled")
    val isSandbox: Boolean get() = flag("sandbox")
    val testMode: Boolean get() = flag("test_mode")
    val hookCallback: Boolean get() = flag("hook_callback")
    val skipNotify: Boolean get() = flag("skip_notify")
    fun skipFinish() = flag("skip_finish")
    val defaultLocale: String get() = s("default_locale").ifEmpty { "en" }
    fun label() = "$appId/${channel}/${merchantId}${if (isSandbox) "/sandbox" else ""}"

    /** 1, 2, 3: server login; anything else logs in locally. */
    val loginMode: Int get() = s("login_mode").toIntOrNull() ?: 0
    val autoLoginMode: Int get() = s("auto_login_mode").toIntOrNull() ?: 0
    val autoStart: Boolean get() = flag("auto_start")
    fun isCancelEnabled() = flag("login_cancel")

    /** Login types set from the settings' login_types (or a later settings load). */
    @Volatile
    private var loginTypes: List<String>? = null

    fun loginTypes(): List<String> = loginTypes ?: LoginTypeCodec.parse(s("login_types"))

    fun setLoginTypes(list: List<String>) {
        loginTypes = list
    }

    companion object {
        val instance = AppInfo()

        /** Set when remote config enables Google web sign-in. */
        @Volatile
        var googleLoginEnabled = false
    }
}

/** Parses a comma-separated list of login type names. */
object LoginTypeCodec {
    fun parse(s: String): List<String> = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
