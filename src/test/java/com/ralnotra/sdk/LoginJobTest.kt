package com.ralnotra.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** J3: a guest login from the stand-in server, kept as the current user. */
class LoginJobTest : SdkTest() {
    @Test
    fun guestLoginGivesTheUser() {
        val login = login()
        assertEquals(1, login.ret)
        val uid = JSONObject(login.data).getString("uid")
        assertEquals(uid, JSONObject(Flow998_UnityPlugin.getUser()).getString("uid"))
        assertEquals("guest", JSONObject(login.data).getString("type"))
    }
}
