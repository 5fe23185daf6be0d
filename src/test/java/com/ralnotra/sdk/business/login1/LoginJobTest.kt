package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** No stored user fails a token login, an unknown type is refused, a guest login is the user. */
class LoginJobTest : SdkTest() {
    @Test
    fun guestLoginGivesTheUser() {
        init()
        assertEquals("LoginFail", call { Flow998_UnityPlugin.customLoginToken(it, null) }.msg)
        assertEquals("LoginNoSupport", call { Flow998_UnityPlugin.customLogin("xx", it, null) }.msg)
        val login = call { Flow998_UnityPlugin.login(it, null) }
        assertEquals(1, login.ret)
        val user = JSONObject(login.data)
        assertEquals("guest", user.getString("type"))
        assertEquals(user.getString("uid"), JSONObject(Flow998_UnityPlugin.getUser()).getString("uid"))
        // Logged in, a token login answers with the same user.
        assertEquals(login.data, call { Flow998_UnityPlugin.customLoginToken(it, null) }.data)
    }
}
