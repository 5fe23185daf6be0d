/*
 * Runs init, then sends a second onCreate through Flow998_SDKAndroid. Exactly one log line about
 * it is expected, and the init state stays INITED. An activity result for a registered request
 * code must reach its handler unchanged. Tearing down the game activity must lead to a backend
 * request whose text contains destroy.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import com.ralnotra.sdk.Flow998_SDKAndroid
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.business.ActivityRequestRegistry
import com.ralnotra.sdk.business.ActivityResult
import com.ralnotra.sdk.common.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** The game's lifecycle reaches the modules; a second onCreate is reported and not run again. */
class StartupJobTest : SdkTest() {
    @Test
    fun lifecycleReachesModulesAndRepeatedCreateIsReported() {
        assertEquals(1, init().ret)
        Flow998_SDKAndroid.onCreate(game.get())
        idle(200)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("duplicate onCreate") })
        assertEquals(InitState.INITED, InitState.instance.state().value)
        var result: ActivityResult? = null
        // Request code 77 is tied to a bus handler that stores the result it receives, so the
        // equality check covers code, result and data.
        ActivityRequestRegistry.put(77, EventBus.register { _, r: ActivityResult, _ -> result = r })
        Flow998_SDKAndroid.onActivityResult(77, Activity.RESULT_OK, null)
        assertEquals(ActivityResult(77, Activity.RESULT_OK, null), result)
        game.pause().stop().destroy()
        assertTrue(idle(2000) { backend.requests.any { it.toString().contains("destroy") } })
    }
}
