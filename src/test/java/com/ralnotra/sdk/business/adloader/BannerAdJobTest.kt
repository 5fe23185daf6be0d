/*
 * Drives the banner through the Unity bridge and reads the game's content view. After init and a
 * load pause, a show adds one child with bottom gravity, and a hide takes it away again. The idle
 * waits let the load and each layout change run before the view tree is read.
 */
package com.ralnotra.sdk.business.adloader

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** A banner loads, goes over the game at the bottom and comes down again. */
class BannerAdJobTest : SdkTest() {
    /**
     * Reads the gravity of each direct child of the content frame that has FrameLayout params. -1
     * is the unset gravity of those params, so children without a gravity drop out and only placed
     * ones, such as the banner, remain.
     */
    private fun bannerGravities(): List<Int> {
        val content = game.get().requireViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).mapNotNull { (content.getChildAt(it).layoutParams as? FrameLayout.LayoutParams)?.gravity }
            .filter { it != -1 }
    }

    @Test
    fun bannerShowsAtBottomAndHides() {
        init()
        Flow998_UnityPlugin.bannerAdInit()
        idle(2_000)
        Flow998_UnityPlugin.bannerAdShow("hall", 1)
        idle(200)
        // Exactly one bottom child: a second show or a leftover view would make this list longer.
        assertEquals(listOf(Gravity.BOTTOM), bannerGravities())
        Flow998_UnityPlugin.bannerAdHide()
        idle(200)
        assertEquals(emptyList<Int>(), bannerGravities())
    }
}
