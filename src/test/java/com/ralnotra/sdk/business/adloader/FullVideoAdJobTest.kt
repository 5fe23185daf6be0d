/*
 * Preloads an interstitial and shows it through the shared show call, then reads what the bridge
 * posted to Unity.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test

/** A preloaded interstitial, shown and closed, tells Unity "1,2,data" once. */
class FullVideoAdJobTest : SdkTest() {
    @Test
    fun interstitialShowsAndCloses() {
        init()
        assertEquals(1, call { Flow998_UnityPlugin.fullVideoAdPreload(it) }.ret)
        // Type 2 picks the interstitial, and the last argument comes back as the third field of
        // the callback.
        Flow998_UnityPlugin.nativeAdShow(2, "u2", "menu", "next")
        idle(5_000)
        assertEquals(listOf("1,2,next"), UnityPlayer.messages.filter { it.method == "OnAdCallback" }.map { it.msg })
    }
}
