/*
 * Shows the preloaded rewarded ad twice and collects the OnAdCallback messages sent to the SDK's
 * game object. From the first show to the second, only the leading status field changes.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.common.UnityMessageTarget
import com.standin.adnetwork.StandInAdNetwork
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test

/** A rewarded ad tells Unity once, "1" only when the viewer got the reward before closing. */
class RewardAdJobTest : SdkTest() {
    /**
     * Clears Unity's message log first, so each call returns only that show's callbacks. The wait
     * gives the ad time to play and close.
     */
    private fun showAndWatch(): List<String> {
        UnityPlayer.messages.clear()
        Flow998_UnityPlugin.nativeAdShow(1, "u1", "lvl3", "bonus")
        idle(5_000)
        return UnityPlayer.messages.filter { it.obj == UnityMessageTarget.gameObjectName() && it.method == "OnAdCallback" }.map { it.msg }
    }

    @Test
    fun rewardedOnlyWhenWatched() {
        init()
        assertEquals(1, call { Flow998_UnityPlugin.rewardAdPreLoad(it) }.ret)
        assertEquals(listOf("1,1,bonus"), showAndWatch())
        // Set after the first show, so only the second ad closes before granting the reward.
        StandInAdNetwork.closeBeforeReward = true
        assertEquals(listOf("0,1,bonus"), showAndWatch())
    }
}
