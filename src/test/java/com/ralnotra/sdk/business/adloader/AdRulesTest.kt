/*
 * Drives AdController, Platform and BannerPlatform with small test doubles and advances the main
 * looper's clock by hand. Net counts fetches and answers each one at once, after a set number of
 * no-fill failures, or holds the callback in held for the test to fire later. Controller registers
 * callPreload on EventBus under its event id and appends each show result. Each test uses its own
 * event ids.
 */
package com.ralnotra.sdk.business.adloader

import android.app.Activity
import android.os.Looper
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.util.Clock
import com.standin.adnetwork.StandInAd
import com.standin.adnetwork.StandInAdNetwork
import com.standin.adnetwork.StandInBanner
import com.standin.adnetwork.StandInPad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** AdController's bidding and results, Platform's retry and the show timeout, on plain test platforms. */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    /** Fetches answer at once (or are held in [held]); shows are recorded, not played. */
    private class Net(val name: String, val price: Double, var fails: Int = 0, val hold: Boolean = false, val ready: Boolean = true) : Platform() {
        var fetches = 0
        var held: ((PlatformAd?, Throwable?) -> Unit)? = null
        var session: AdSession? = null
        override fun getAdName() = name
        override fun getAdType() = "test"
        override fun isReady() = ready
        override fun fetchPad(fn: (PlatformAd?, Throwable?) -> Unit) {
            // fails-- counts down, so fails = 2 gives two no-fill answers and then an ad on the
            // third fetch.
            fetches++
            if (hold) held = fn
            else if (fails-- > 0) fn(null, IllegalStateException("no fill"))
            else fn(StandInAd(StandInBanner(name, price), this, name, price, Clock.now()), null)
        }
        /**
         * Keeps the listener so a test can report the show as started.
         */
        override fun doShow(ad: AdUnit, pad: PlatformAd, listener: AdSession) {
            session = listener
        }
    }

    /**
     * Registers callPreload on EventBus under event, so posting that id preloads over nets; show
     * requests an ad and appends each result as code and message.
     */
    private class Controller(event: Int, val nets: List<Platform>) : AdController("6", event, event + 1) {
        init {
            EventBus.register("test$event", EventHandler<Boolean, Any?>(event, ::callPreload))
        }
        override fun getPlatforms() = nets
        val results = mutableListOf<Pair<Int, String>>()
        fun show() = onShow(showEventId, ShowingAdEntry("p", { r, msg, _ -> results.add(r to msg) }, true), EventHandlerContext(EventBus))
    }

    @Before
    fun activity() {
        // Ad reports read the device id from storage, which needs the app's context.
        ActivityHolder.currentActivity = Robolectric.buildActivity(Activity::class.java).get()
    }

    /**
     * Advances the main looper's clock by ms, running whatever falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun Platform.load() = requestLoad(Clock.now(), AdUnit("6"), null)

    @Test
    fun bestPriceWinsAndEachLoserLearnsIt() {
        val nets = listOf(Net("low", 1.0), Net("top", 5.0), Net("mid", 3.0))
        nets.forEach { it.load() }
        // After loading, each Net holds exactly one ad, which single() checks.
        val pads = nets.map { n -> mutableListOf<PlatformAd>().also { n.collectAds(Clock.now(), it) }.single() as StandInAd }
        Controller(9100, nets).show()
        idle(10)
        // Only the top-priced net had doShow called.
        assertTrue(nets[1].session != null && nets[0].session == null && nets[2].session == null)
        // The losers are told the winning 5.0; the winner is told 3.0, the next best price.
        assertEquals(listOf(5.0 to "standin", 3.0 to "standin", 5.0 to "standin"), pads.map { it.notice })
    }

    @Test
    fun aRequestGetsOneResultThoughTimeoutAndLatePlatformBothAnswer() {
        // With the timeout set to 1, the request answers 0 within the 1 s idle while late still
        // holds its answer.
        AdConfig.adLoadTimeout.value = 1
        val late = Net("late", 2.0, hold = true)
        Controller(9200, listOf(Net("empty", 1.0, fails = 1), late))
        val results = mutableListOf<Int>()
        EventBus.observe(9200) { code, _, _ -> results.add(code) }
        EventBus.post(9200, false) { _: Int, _: String, _: Any? -> }
        idle(1_000)
        assertEquals(listOf(0), results)
        // Firing late's answer after the timeout adds no second result.
        late.held!!(StandInAd(StandInBanner("late", 2.0), late, "late", 2.0, Clock.now()), null)
        idle(10)
        assertEquals(listOf(0), results)
        // No platform reports ready, so none is awaited: the failed load still answers, once.
        Controller(9250, listOf(Net("off", 1.0, fails = 1, ready = false)))
        EventBus.observe(9250) { code, _, _ -> results.add(code) }
        EventBus.post(9250, false) { _: Int, _: String, _: Any? -> }
        idle(2_000)
        assertEquals(listOf(0, 0), results)
    }

    @Test
    fun aBannerLoadsAgainOnlyOnceItsPadHasExpired() {
        var loads = 0
        // A banner platform whose loads are counted and always succeed with a pad stamped now.
        val banner = object : BannerPlatform() {
            override fun getName() = "b"
            override fun getUnionId() = "b/banner"
            override fun loadPad(onResult: (AdPad?, Throwable?) -> Unit) {
                loads++
                onResult(StandInPad(this, "b", 1.0, Clock.now()), null)
            }
            override fun showPad(pad: AdPad, position: AdModule.Position) {}
        }
        banner.loadBanner(Clock.now())
        // A second call while the pad is valid does not load; at now plus VALID_MS the pad counts
        // as expired and loads again.
        banner.loadBanner(Clock.now())
        assertEquals(1, loads)
        banner.loadBanner(Clock.now() + StandInAdNetwork.VALID_MS)
        assertEquals(2, loads)
    }

    @Test
    fun failedLoadsRetryWithGrowingWaitsUntilOneSucceeds() {
        val net = Net("n", 1.0, fails = 2)
        val answers = mutableListOf<Int>()
        net.requestLoad(Clock.now(), AdUnit("6")) { _, status -> answers.add(status) }
        // Two failures: the first retry comes 2 s after the first fetch and the second 4 s after
        // that, so fetches are 1 at 1.99 s, 2 at 2 s, 2 at 5.99 s and 3 at 6 s.
        idle(1_990)
        assertEquals(1, net.fetches)
        idle(10)
        assertEquals(2, net.fetches)
        idle(3_990)
        assertEquals(2, net.fetches)
        idle(10)
        assertEquals(3, net.fetches)
        assertTrue(net.hasLoadedPad(Clock.now()))
        idle(300_000)
        // Only the first caller was waiting; a success ends the retries.
        assertEquals(listOf(0), answers)
        assertEquals(3, net.fetches)
    }

    @Test
    fun aShowThatNeverStartsTimesOutOnceAndOneThatStartedDoesNot() {
        val net = Net("n", 1.0)
        val c = Controller(9300, listOf(net))
        net.load()
        c.show()
        // Nothing for 179 s, then one Timeout result by 180 s, because the show never starts.
        idle(179_000)
        assertEquals(emptyList<Pair<Int, String>>(), c.results)
        idle(1_000)
        assertEquals(listOf(0 to AdStatus.Timeout.name), c.results)
        net.load()
        c.show()
        // Reporting onShow through the kept session stops the timeout, so 200 s later results
        // still hold one entry.
        net.session!!.onShow(StandInAd(StandInBanner("n", 1.0), net, "n", 1.0, Clock.now()))
        idle(200_000)
        assertEquals(1, c.results.size)
    }

    @Test
    fun aShowMadeWhilePreloadLoadsShowsTheAdWhenItComes() {
        val late = Net("late", 2.0, hold = true)
        val c = Controller(9400, listOf(late))
        val preload = mutableListOf<Int>()
        // Starts a preload whose only platform holds its fetch.
        EventBus.post(9400, false) { code: Int, _: String, _: Any? -> preload.add(code) }
        // The show comes before the ad; firing the held answer then completes the preload with 1
        // and starts the show.
        c.show()
        late.held!!(StandInAd(StandInBanner("late", 2.0), late, "late", 2.0, Clock.now()), null)
        idle(10)
        assertEquals(listOf(1), preload)
        assertTrue(late.session != null)
    }
}
