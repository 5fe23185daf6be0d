/*
 * Turns on web sign-in for "gg" and logs in through customLogin. webSignIn then plays the browser
 * with a code, and later without one. It checks the first pass against the backend's recorded
 * login request and the second through the raw loginWithGGWeb callback.
 */
package com.ralnotra.sdk.business.login1

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The web sign-in's id_token logs in the gg user; a redirect without ret=1 is an error. */
class WebSignInJobTest : SdkTest() {
    @Test
    fun webSignIn() {
        // This is set before init(), so the flag is already in place when the SDK starts.
        FirebaseRemoteConfig.getInstance().setValue("gg_web_login_enable", "1")
        init()
        val login = Answers()
        Flow998_UnityPlugin.customLogin("gg", login, null)
        idle(300)
        webSignIn(game.get(), "c1")
        idle(10_000) { login.all.isNotEmpty() }
        assertEquals("gg", JSONObject(login.all.single().data).getString("type"))
        // The backend's ggWeb redirect puts the id_token into the deep link, and the login route
        // needs it as the credential.
        assertNotNull(backend.requests.single { it.first == "/sdk/user1/login" }.second["id_token"])

        var result: Pair<Map<String, String>?, Throwable?>? = null
        Flow998_AuthorizationActivity.loginWithGGWeb { m, e -> result = m to e }
        // With no code, the redirect carries ret=0 and a msg and no id_token, so the callback gets
        // a null map and an error.
        webSignIn(game.get(), null)
        idle(2_000) { result != null }
        assertNull(result!!.first)
        assertNotNull(result!!.second)
    }
}
