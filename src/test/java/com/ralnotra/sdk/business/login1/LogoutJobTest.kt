package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Logout and account deletion end the stored session; a deletion the server misses fails. */
class LogoutJobTest : SdkTest() {
    @Test
    fun logoutAndDelete() {
        login()
        assertEquals(1, call { Flow998_UnityPlugin.logout(0, it) }.ret)
        assertEquals("null", Flow998_UnityPlugin.getUser())
        assertEquals("LoginFail", call { Flow998_UnityPlugin.customLoginToken(it, null) }.msg)

        call { Flow998_UnityPlugin.login(it, null) }
        // The login ends the logged-out state, so a restart in auto-login mode 3 shows no picker.
        assertEquals(false, AccountStore.instance.localLoggedOut())
        assertEquals(1, call { Flow998_UnityPlugin.logout(1, it) }.ret)
        assertEquals(1, backend.requests.count { it.first == "/sdk/user1/del" })
        assertEquals("LoginFail", call { Flow998_UnityPlugin.customLoginToken(it, null) }.msg)

        call { Flow998_UnityPlugin.login(it, null) }
        backend.stop()
        assertEquals(0, call { Flow998_UnityPlugin.logout(1, it) }.ret)
    }
}
