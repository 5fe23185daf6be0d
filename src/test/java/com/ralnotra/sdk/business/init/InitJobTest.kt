/*
 * Runs init through the bridge with a malformed options string and checks the answer's app fields
 * against the test app's settings. The appv option reads back empty. The device id only has to be
 * non-empty, because its value depends on the device.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Init answers with the app's data; a JSON map that does not parse gives the default options. */
class InitJobTest : SdkTest() {
    @Test
    fun initGivesAppDataAndBadJsonFallsBack() {
        // "{appv" cannot be parsed, so init goes on with the default options instead of failing.
        val answer = call { Flow998_UnityPlugin.init("{appv", it) }
        assertEquals(1, answer.ret)
        val data = JSONObject(answer.data)
        assertEquals("com.norrivex.cooking.school.chef", data.getString("appId"))
        assertEquals("a31d95235b71b4a8", data.getString("appKey"))
        assertEquals("google", data.getString("channel"))
        assertEquals("guest,gg,fb", data.getString("loginTypes"))
        assertEquals("", data.getString("appv"))
        assertTrue(data.getString("deviceId").isNotEmpty())
    }
}
