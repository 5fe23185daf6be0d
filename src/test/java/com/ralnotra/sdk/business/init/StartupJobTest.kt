package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.Flow998_SDKAndroid
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** J1: the game's lifecycle reaches the modules; a second onCreate is reported and not run again. */
class StartupJobTest : SdkTest() {
    @Test
    fun lifecycleReachesModulesAndRepeatedCreateIsReported() {
        assertEquals(1, init().ret)
        Flow998_SDKAndroid.onCreate(game.get())
        idle(200)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("duplicate onCreate") })
        assertEquals(InitState.INITED, InitState.instance.state().value)
        game.pause().stop().destroy()
        idle(500) { backend.requests.any { it.second["event"] == "destroy" } }
        assertTrue(backend.requests.toString(), backend.requests.any { it.toString().contains("destroy") })
    }
}
