/*
 * Holds what init hands the game and writes it as a flat JSON object, keyed by property name.
 */
package com.ralnotra.sdk

import org.json.JSONObject

/** What init hands the game; toString is the JSON Unity gets. */
data class Flow998_DataInit(
    val deviceId: String,
    val appId: String,
    val appv: String,
    val appKey: String,
    val channel: String,
    val loginTypes: String,
    val debug: Boolean,
    val pushReady: Boolean,
    val huawei: Boolean,
) {
    /**
     * debug, pushReady and huawei go out as JSON booleans, not strings.
     */
    override fun toString(): String = JSONObject()
        .put("deviceId", deviceId).put("appId", appId).put("appv", appv).put("appKey", appKey)
        .put("channel", channel).put("loginTypes", loginTypes).put("debug", debug)
        .put("pushReady", pushReady).put("huawei", huawei).toString()
}
