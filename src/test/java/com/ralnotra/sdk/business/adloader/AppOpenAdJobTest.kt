package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.business.AdStatus
import org.junit.Assert.assertEquals
import org.junit.Test

/** An app-open ad loads and shows through its callback; a stop ends a show still loading. */
class AppOpenAdJobTest : SdkTest() {
    @Test
    fun loadShowAndStop() {
        init()
        // Unity calls the bridge's methods as static ones, this one too.
        Flow998_UnityPlugin::class.java.getMethod("appOpenAdLoad").invoke(null)
        assertEquals(1, call { Flow998_UnityPlugin.appOpenAdLoad(it) }.ret)
        assertEquals(1, call { Flow998_UnityPlugin.appOpenAdStart("launch", it) }.ret)
        // The shown ad is gone from its platform, so this show waits for a fresh load.
        val stopped = call {
            Flow998_UnityPlugin.appOpenAdStart("launch", it)
            Flow998_UnityPlugin.appOpenAdStop()
        }
        assertEquals(0 to AdStatus.Fail.name, stopped.ret to stopped.msg)
    }
}
