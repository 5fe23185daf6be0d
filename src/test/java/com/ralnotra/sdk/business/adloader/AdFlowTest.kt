package com.ralnotra.sdk.business.adloader

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.util.Clock
import com.standin.adnetwork.StandInAdNetwork
import com.standin.adnetwork.StandInPad
import com.standin.adnetwork.StandInPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Rewarded, interstitial and app-open ads end to end on the stand-in network. */
@RunWith(RobolectricTestRunner::class)
class AdFlowTest {
    private val results = mutableListOf<Pair<Int, String>>()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun preload(event: LifecycleEvent): Pair<Int, String> {
        var got: Pair<Int, String>? = null
        EventBus.post(event.ordinal, false) { code: Int, msg: String, _: Any? -> got = code to msg }
        idle(3000)
        return got!!
    }

    private fun show(event: LifecycleEvent, rewardable: Boolean) {
        EventBus.post(event.ordinal, ShowingAdEntry("lvl3", { r, m, _ -> results.add(r to m) }, rewardable))
        idle(5000)
    }

    @Before
    fun setUp() {
        EventBus.register(AdConfig(), RewardAdModule(), AdLoader(), AdModule())
        EventBus.markHandled(intArrayOf(LifecycleEvent.Init.ordinal))
        idle(10)
    }

    @After
    fun tearDown() {
        StandInAdNetwork.closeBeforeReward = false
        StandInAdNetwork.failNextLoads = 0
    }

    @Test
    fun rewardedAdRewardsAndTheBestBidWins() {
        assertEquals(1, preload(LifecycleEvent.AdRewardPreload).first)
        val pads = StandInAdNetwork.slots.map { it.rewardPlatform()!! }
        show(LifecycleEvent.AdRewardShow, true)
        assertEquals(listOf(1 to "Success"), results)
        // The 2.0 ad played; the 1.2 one, still cached, heard the winner's price.
        val ads = mutableListOf<PlatformAd>()
        pads.forEach { it.collectAds(Clock.now(), ads) }
        assertEquals(1, ads.size)
        assertEquals(2.0 to StandInAdNetwork.NAME, (ads[0] as StandInPad).notice)
    }

    @Test
    fun closeBeforeRewardFails() {
        StandInAdNetwork.closeBeforeReward = true
        preload(LifecycleEvent.AdRewardPreload)
        show(LifecycleEvent.AdRewardShow, true)
        assertEquals(listOf(0 to "AdRewardFail"), results)
    }

    @Test
    fun interstitialShows() {
        assertEquals(1, preload(LifecycleEvent.AdInterPreload).first)
        show(LifecycleEvent.AdInterShow, false)
        assertEquals(listOf(1 to "Success"), results)
    }

    @Test
    fun failedLoadsAreRetried() {
        val slot = StandInAdNetwork.slots[0]
        val platform = StandInPlatform(slot, slot.getPlatform(), "test/inter", 1.0, rewarded = false)
        StandInAdNetwork.failNextLoads = 2
        val answers = mutableListOf<Int>()
        platform.requestLoad(Clock.now(), AdUnit("3"), { _, status -> answers.add(status) })
        idle(1000)
        assertEquals(listOf(0), answers)
        // Retried after 2 s (fails again), then after 4 s more, which loads.
        idle(3000)
        assertFalse(platform.hasLoadedPad(Clock.now()))
        idle(5000)
        assertTrue(platform.hasLoadedPad(Clock.now()))
    }

    @Test
    fun appOpenLoadsShowsAndStops() {
        assertEquals(1, preload(LifecycleEvent.AdAppOpenLoad).first)
        show(LifecycleEvent.AdAppOpenShow, false)
        assertEquals(listOf(1 to "Success"), results)
        // A stop while the show waits for its ad ends that show.
        EventBus.post(LifecycleEvent.AdAppOpenShow.ordinal, ShowingAdEntry("splash", { r, m, _ -> results.add(r to m) }))
        EventBus.post(LifecycleEvent.AdAppOpenStop.ordinal)
        idle(5000)
        assertEquals(0 to "Fail", results.last())
    }

    @Test
    fun bannerShowsAtTheBottomAndHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.currentActivity = activity
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        fun banners() = (0 until content.childCount).map { content.getChildAt(it) }
            .filter { (it as? TextView)?.text?.startsWith(StandInAdNetwork.NAME) == true }
        EventBus.post(LifecycleEvent.AdBannerInit.ordinal)
        idle(1000)
        EventBus.post(LifecycleEvent.AdBannerShow.ordinal, "p" to true)
        idle(100)
        val shown = banners().single()
        assertEquals(Gravity.BOTTOM, (shown.layoutParams as FrameLayout.LayoutParams).gravity)
        EventBus.post(LifecycleEvent.AdBannerHide.ordinal)
        idle(100)
        assertTrue(banners().isEmpty())
    }
}

