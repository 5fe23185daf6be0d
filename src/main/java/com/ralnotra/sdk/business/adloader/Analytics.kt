package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.push.AnalyticsSender
import com.ralnotra.sdk.common.logger.ClassLogger

/**
 * Sends the ad events (request, stuff, show, view, play, close, click, error) to the backend's
 * event route, each with the ad's type, id and key, the network and the caller's values.
 */
internal object Analytics {
    private val logger = ClassLogger(Analytics::class)

    fun track(event: String, ad: AdUnit, name: String?, type: String?, values: Map<String, Any?>) {
        logger.debug { "track,$event,adType=${ad.adType},id=${ad.id},$name,$values" }
        report(event, ad, name, type, values)
    }

    /** Sends without logging; for reports whose caller has logged the cause already. */
    fun report(event: String, ad: AdUnit, name: String?, type: String?, values: Map<String, Any?>) {
        val data = mutableMapOf("adtype" to ad.adType, "adid" to ad.id, "key" to ad.buildCacheKey())
        name?.let { data["adnw"] = it }
        type?.let { data["union"] = it }
        values.forEach { (k, v) -> if (v != null) data[k] = v.toString() }
        AnalyticsSender.send("ad_$event", data)
    }

    fun trackClose(ad: AdUnit, pad: AdPad, pname: String) = trackPad("close", ad, pad, pname)

    fun trackClick(ad: AdUnit, pad: AdPad, pname: String) = trackPad("click", ad, pad, pname)

    private fun trackPad(event: String, ad: AdUnit, pad: AdPad, pname: String) {
        track(
            event, ad, pad.getPlatformName(), pad.unionName(),
            mapOf("pname" to pname, "rcode" to pad.getPlacement(), "network" to pad.getNetworkName()),
        )
    }
}
