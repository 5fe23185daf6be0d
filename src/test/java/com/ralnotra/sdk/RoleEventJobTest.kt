/*
 * Pushes a role and an event after login, waiting until both requests reach the backend.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.AdConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The role is kept for ad and charge reports; a game event reaches the server with its values. */
class RoleEventJobTest : SdkTest() {
    @Test
    fun roleAndEventReachTheServer() {
        login()
        Flow998_UnityPlugin.pushRoleInfo("r7", "Chef", "s2")
        Flow998_UnityPlugin.pushEvent("level_up", """{"level":3,"dish":"soup"}""")
        // Each event goes to /flowsdk/event with its name in event and its values as a JSON string
        // in data.
        val sent = { name: String -> backend.requests.firstOrNull { it.first == "/flowsdk/event" && it.second["event"] == name }?.second }
        idle(5000) { sent("level_up") != null && sent("role") != null }
        assertEquals("r7", AdConfig.loginInfo.roleId())
        // The role arrives as an event named role, its server id under server_id.
        assertEquals("s2", JSONObject(sent("role")!!["data"]!!).getString("server_id"))
        val data = JSONObject(sent("level_up")!!["data"]!!)
        assertEquals(3, data.getInt("level"))
        assertEquals("soup", data.getString("dish"))
    }
}
