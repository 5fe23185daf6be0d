// Stand-in for the ad network the SDK shows its ads from (a service that can't be had here). Its
// ads load after a short delay on the main looper, show, report their close and, when rewarded,
// the reward, so the SDK's own bidding and result callbacks run on them.
package com.standin.adnetwork

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ralnotra.sdk.business.adloader.AdModule
import com.ralnotra.sdk.business.adloader.AdPad
import com.ralnotra.sdk.business.adloader.AdSession
import com.ralnotra.sdk.business.adloader.AdSlot
import com.ralnotra.sdk.business.adloader.AdUnit
import com.ralnotra.sdk.business.adloader.BannerPlatform
import com.ralnotra.sdk.business.adloader.NoopAdLoader
import com.ralnotra.sdk.business.adloader.Platform
import com.ralnotra.sdk.business.adloader.PlatformAd
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.util.Clock

object StandInAdNetwork {
    const val NAME = "standin"
    const val LOAD_MS = 800L
    const val SHOW_MS = 300L
    const val WATCH_MS = 2000L
    const val VALID_MS = 3_600_000L

    /** Tests: the viewer closes rewarded ads before the reward. */
    var closeBeforeReward = false

    /** Two placements at different prices, so the SDK has bids to choose from. */
    val slots: List<AdSlot> = listOf(StandInSlot("$NAME-a", 2.0), StandInSlot("$NAME-b", 1.2))

    private val main by lazy { Handler(Looper.getMainLooper()) }

    internal fun later(ms: Long, block: () -> Unit) {
        main.postDelayed(block, ms)
    }
}

/** One placement: its banner, interstitial, rewarded and app-open units. */
class StandInSlot(unit: String, ecpm: Double) : AdSlot() {
    private val banner = StandInBanner(unit, ecpm)
    private val inter = StandInPlatform(this, banner, "$unit/inter", ecpm, rewarded = false)
    private val reward = StandInPlatform(this, banner, "$unit/reward", ecpm, rewarded = true)
    private val appOpen = StandInPlatform(this, banner, "$unit/appopen", ecpm, rewarded = false)
    var priority = 0
        private set

    // On unless the settings disable it.
    override val overridden: Boolean = true

    override fun bannerPlatform(): BannerPlatform = banner
    override fun interstitialPlatform(): Platform = inter
    override fun getFallbackLoader(): Platform = NoopAdLoader
    override fun rewardPlatform(): Platform = reward
    override fun appOpenPlatform(): Platform = appOpen

    override fun setPriority(priority: Int) {
        this.priority = priority
    }
}

/** A full-screen unit: loads one ad at a time and plays it. */
class StandInPlatform(
    private val slot: AdSlot,
    private val banner: BannerPlatform,
    private val unit: String,
    private val ecpm: Double,
    private val rewarded: Boolean,
) : Platform() {
    override fun getAdName(): String = unit
    override fun getAdType(): String = StandInAdNetwork.NAME
    override fun isReady(): Boolean = slot.isEnabled()

    override fun fetchPad(fn: (PlatformAd?, Throwable?) -> Unit) = StandInAdNetwork.later(StandInAdNetwork.LOAD_MS) {
        fn(StandInAd(banner, this, unit, ecpm, Clock.now()), null)
    }

    override fun doShow(ad: AdUnit, pad: PlatformAd, listener: AdSession) {
        val shown = pad as StandInAd
        StandInAdNetwork.later(StandInAdNetwork.SHOW_MS) {
            listener.onShow(shown)
            StandInAdNetwork.later(StandInAdNetwork.WATCH_MS) {
                if (rewarded && !StandInAdNetwork.closeBeforeReward) listener.postReward()
                listener.reportClose(shown)
                listener.postClose()
            }
        }
    }
}

/** A banner unit: its banner view goes over the game at the top or the bottom. */
class StandInBanner(private val unit: String, private val ecpm: Double) : BannerPlatform() {
    private val views = HashMap<AdPad, View>()

    // A load without a result within 15 seconds fails.
    override val loadTimeoutEnabled: Boolean = true

    override fun getName(): String = unit
    override fun getUnionId(): String = "$unit/banner"

    override fun loadPad(onResult: (AdPad?, Throwable?) -> Unit) = StandInAdNetwork.later(StandInAdNetwork.LOAD_MS) {
        onResult(StandInPad(this, getUnionId(), ecpm, Clock.now()), null)
    }

    override fun showPad(pad: AdPad, position: AdModule.Position) {
        val activity = ActivityHolder.currentActivity ?: return
        val view = TextView(activity).apply { text = "${StandInAdNetwork.NAME} banner ${pad.getPlacement()}" }
        val gravity = if (position == AdModule.Position.Bottom) Gravity.BOTTOM else Gravity.TOP
        activity.addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity))
        views[pad] = view
    }

    override fun hidePad(pad: AdPad, position: AdModule.Position) {
        val view = views.remove(pad) ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

/** A loaded banner; it keeps the last bidding notice the SDK gave it. */
open class StandInPad(platform: BannerPlatform, private val placement: String, private val ecpm: Double, private val loadedAt: Long) :
    AdPad(platform) {
    var notice: Pair<Double, String>? = null
        private set

    override fun getEcpm(): Double = ecpm
    override fun getNetworkName(): String = StandInAdNetwork.NAME
    override fun isValid(now: Long): Boolean = now - loadedAt < StandInAdNetwork.VALID_MS
    override fun unionName(): String = StandInAdNetwork.NAME
    override fun getPlacement(): String = placement
    override fun setFirstName(ecpm: Double, firstName: String) {
        notice = ecpm to firstName
    }
    override fun setSecondName(ecpm: Double, secondName: String) {
        notice = ecpm to secondName
    }
}

/** A loaded full-screen ad. */
class StandInAd(banner: BannerPlatform, private val loader: Platform, placement: String, ecpm: Double, loadedAt: Long) :
    StandInPad(banner, placement, ecpm, loadedAt), PlatformAd {
    override fun getLoader(): Platform = loader
    override fun getNetworkName(): String = super<StandInPad>.getNetworkName()
    override fun setFirstName(ecpm: Double, firstName: String) = super<StandInPad>.setFirstName(ecpm, firstName)
    override fun setSecondName(ecpm: Double, secondName: String) = super<StandInPad>.setSecondName(ecpm, secondName)
}
