package com.ralnotra.sdk.business.login1

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Guest and unknown types cannot be linked; gg links through the web sign-in, a second link
 * answers at once, and unlinking takes it off the list.
 */
class LinkAccountJobTest : SdkTest() {
    @Test
    fun linkAndUnlinkGg() {
        FirebaseRemoteConfig.getInstance().setValue("gg_web_login_enable", "1")
        login()
        assertEquals("LinkTypeInValid", call { Flow998_UnityPlugin.link("guest", it) }.msg)
        assertEquals("LinkTypeInValid", call { Flow998_UnityPlugin.link("xx", it) }.msg)

        val linked = Answers()
        Flow998_UnityPlugin.link("gg", linked)
        idle(300)
        webSignIn(game.get(), "c1")
        idle(10_000) { linked.all.isNotEmpty() }
        assertEquals(1, linked.all.single().ret)
        assertEquals("[\"guest\",\"gg\"]", Flow998_UnityPlugin.getLinkedList())
        assertEquals(1, call { Flow998_UnityPlugin.link("gg", it) }.ret)
        assertEquals(1, backend.requests.count { it.first == "/sdk/user1/link" })

        assertEquals(1, call { Flow998_UnityPlugin.unlink("gg", it) }.ret)
        assertEquals("[\"guest\"]", Flow998_UnityPlugin.getLinkedList())
    }
}
