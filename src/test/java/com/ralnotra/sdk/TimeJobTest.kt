/*
 * Asks for the server time after init; the answer is Unix seconds, accepted within 60 s of the
 * local clock.
 */
package com.ralnotra.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

/** The server's time. */
class TimeJobTest : SdkTest() {
    @Test
    fun serverTimeReachesTheGame() {
        init()
        val time = call { Flow998_UnityPlugin.getTime1(it) }
        assertEquals(1, time.ret)
        assertTrue(abs(time.data.toLong() - System.currentTimeMillis() / 1000) < 60)
    }
}
