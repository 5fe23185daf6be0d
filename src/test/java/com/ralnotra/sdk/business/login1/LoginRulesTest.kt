package com.ralnotra.sdk.business.login1

import android.app.Activity
import android.os.Looper
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.DeviceInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stored account's rules and the local login mode (login_mode 0), without starting the SDK. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    @Before
    fun context() {
        ActivityHolder.currentActivity = Robolectric.buildActivity(Activity::class.java).get()
    }

    private val reply = """{"uid":"7","token":"t1","session":"s1","linked":"guest,fb","type":"fb","is_new":"1","reg_time":5}"""

    /** A restart resumes with the stored links and login token, and must fetch a new session. */
    @Test
    fun storedAccountKeepsLinksButNotTheSession() {
        val store = TokenStorePlain().apply { remove() }
        val account = store.save(LoginData.parse(reply)!!, true)
        assertEquals("s1", account.loginData.accessToken)
        val stored = LoginData.parse(Storage.sdkStorage().getString("login_account")!!)!!
        assertNull(stored.accessTokenOrNull())
        assertEquals(listOf("guest", "fb"), stored.linked)
        assertEquals(listOf("t1", "fb", "7"), listOf(stored.token, LoginAccount(stored).provider, stored.accountId))
        assertTrue(stored.toSessionData().hasFlag(1))
        // An update for another user changes nothing.
        assertEquals(false, store.update("8") { it.loginData.updateToken("x") })
        assertEquals("t1", store.get()!!.loginData.token)
        assertNull(LoginData.parse("""{"uid":"7","session":"s1"}"""))
    }

    /** Without a server login the device is the user: guest only, and a logout ends it. */
    @Test
    fun localModeLogsInTheDeviceOnly() {
        val results = ArrayList<Pair<Int, String>>()
        EventBus.observe(LifecycleEvent.Login.ordinal) { code, msg, _ -> results.add(code to msg) }
        val local = LogoutLogicHandler(LoginManager.instance)
        local.login(LoginType.fb, true)
        local.login(null, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0 to "${AdStatus.LoginNoSupport.ordinal}", 1 to "${AdStatus.Success.ordinal}"), results)
        assertEquals(DeviceInfo.deviceId(), AccountStore.instance.getUid())
        local.logout(false) {}
        assertNull(local.getCurrentUser())
        assertNull(AccountStore.instance.getUid())
    }
}
