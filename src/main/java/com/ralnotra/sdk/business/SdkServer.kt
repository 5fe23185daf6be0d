package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.business.push.AnalyticsSender

/** The SDK's backend: settings server (or the flow998.server property) and region. */
class SdkServer(private val base: String, private val region: String) {
    fun baseUrl(): String = base.trimEnd('/')
    fun url(path: String): String = baseUrl() + path

    /** Whether this server serves users of region [id]; a server without a region serves all. */
    fun matchesRegion(id: String?): Boolean = region.isEmpty() || region == id
}

fun currentServer(): SdkServer = SdkServer(InitSettings.getString("server"), InitSettings.getString("region"))

/** The SDK's analytics, as the activity forwarding reaches them. */
object SdkConfig {
    fun analyticsSender(): AnalyticsSender = AnalyticsSender
}

/** The "package" field of an order: the app's package code and the role level. */
class PackageInfo(private val value: String) {
    override fun toString() = value
}
