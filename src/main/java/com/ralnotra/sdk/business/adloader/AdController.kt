/*
 * Loads and shows ads of one type across the platforms a subclass returns from getPlatforms.
 * callPreload asks every platform to load a new AdUnit, waits for the ready ones or a timeout,
 * then posts one result on the event bus. That result either caches the ad or hands it over with
 * its platforms. onShow requests such a load with showing set, picks the highest-ecpm ad and
 * starts its loader's show and session timeout. It records the caller's callback in showingStates
 * under the ad id, a map it shares with AdSession.
 */
package com.ralnotra.sdk.business.adloader

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import com.ralnotra.sdk.business.ActivityRequestRegistry
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.common.util.Decimals

abstract class AdController(
    val adType: String,
    val preloadEventId: Int,
    val showEventId: Int,
) {
    protected val logger = ClassLogger(this::class)
    protected val showingStates = mutableMapOf<String, ShowingAdState>()

    /**
     * An empty list, or no platform with a loaded ad at the current time, gives false.
     */
    fun isAnyAvailable(platforms: List<Platform>): Boolean {
        val now = Clock.now()
        return platforms.any { it.hasLoadedPad(now) }
    }

    /**
     * Set only by a preload made without showing. A later showing preload hands it out once and
     * clears it.
     */
    private var currentAd: AdUnit? = null

    /**
     * 预加载广告。
     */
    fun callPreload(requestId: Int, showing: Boolean, context: EventHandlerContext) {
        logger.log { "callPreload,showing=$showing" }

        // Reports success with empty data and loads nothing.
        if (SdkConstants.skipAds) {
            logger.log { "callPreload,screen" }
            EventBus.post(requestId, 1, AdStatus.Success.ordinal, "")
            return
        }

        val providers = getPlatforms()

        // 广告已加载且有平台可用 → 直接返回已有广告
        val cached = currentAd
        // The cached ad is reused only while some platform still holds a loaded ad. Otherwise a
        // fresh load starts and currentAd stays as it was.
        if (cached != null && isAnyAvailable(providers)) {
            if (showing) { currentAd = null; EventBus.post(requestId, 1, AdStatus.Success.ordinal, LoadData(cached, providers)) }
            else EventBus.post(requestId, 1, AdStatus.Success.ordinal, "")
            return
        }
        val ad = AdUnit(adType)
        Analytics.track("request", ad, null, null, mutableMapOf())
        val pending = mutableSetOf<String>()
        // Only ready platforms are awaited, though requestLoad goes to all of them. With none
        // ready, pending is empty and the first callback call answers.
        providers.forEach { p -> if (p.isReady()) pending.add(p.getAdName()) }
        val timeoutSec = SdkConstants.preloadTimeout
        // Shared by every platform's callback and by the timer.
        var answered = false
        // status 2 means the overall load timed out
        val callback = { platformName: String, status: Int ->
            if (!answered) {
                // A timeout clears every pending platform, so the result is posted at once; after
                // that the answered flag makes any later platform or timeout call do nothing, so
                // each request gets one result, also when no platform was awaited.
                if (status == 2) pending.clear(); else pending.remove(platformName)
                if (pending.isEmpty()) {
                    answered = true
                    if (isAnyAvailable(providers)) {
                        Analytics.track("stuff", ad, null, null, mutableMapOf())
                        if (showing) EventBus.post(requestId, 1, AdStatus.Success.ordinal, LoadData(ad, providers))
                        else { currentAd = ad; EventBus.post(requestId, 1, AdStatus.Success.ordinal, "") }
                    } else {
                        if (status == 2) Analytics.track("error", ad, null, null, mutableMapOf("msg" to "load timeout,$timeoutSec", "event" to "stuff"))
                        // A failure posts code 0 with AdFail and no data.
                        EventBus.post(requestId, 0, AdStatus.AdFail.ordinal)
                    }
                }
            }
        }

        val startTime = Clock.now()
        providers.forEach { p -> p.requestLoad(startTime, ad, callback) }

        // With a preloadTimeout of 10, a still-waiting request is answered after 10 seconds.
        TaskExecutor.schedule(timeoutSec.toDuration(DurationUnit.SECONDS)) { callback("", 2) }
    }

    open fun interceptShow(ad: AdUnit, options: ShowingAdEntry): Boolean = false



    fun onShow(requestId: Int, options: ShowingAdEntry, context: EventHandlerContext) {
        logger.log { "onShow,pname=${options.pname}" }

        if (SdkConstants.skipAds) {
            logger.log { "onShow,screen" }
            options.callBack(1, ResultFactory.create(AdStatus.Success), "")
            return
        }

        // For non-rewardable shows the registry is reset here and released in the reply, whatever
        // the result code.
        if (!options.rewardable) {
            ActivityRequestRegistry.reset()
        }

        EventBus.post(preloadEventId, true) { code: Int, _: String, data: Any? ->
            if (!options.rewardable) {
                ActivityRequestRegistry.release()
            }
            // Any code other than 1 fails the show through the caller's callback.
            if (code != 1) { options.callBack(0, ResultFactory.create(AdStatus.AdFail), ""); return@post }

            // A preload that was waiting answers every caller on the event; its ad is cached now.
            val loadData = data as? LoadData ?: return@post onShow(requestId, options, context)
            val ad = loadData.ad

            // The default is false. A subclass returning true takes over the show, and nothing
            // further happens here, not even the callback.
            val intercepted = interceptShow(ad, options)
            if (intercepted) {
                logger.debug { "onShow,interceptOnShowPreload" }
                return@post
            }

            // Bidding: pick best by price
            val selected = selectBest(loadData.platforms)
            if (selected == null) {
                logger.warn { "onShow,no ad" }
                options.callBack(0, ResultFactory.create(AdStatus.AdFail), "")
                return@post
            }

            logger.log { "onShow,start,${selected.getLoader()},ecpm=${selected.getEcpm()},network=${selected.getNetworkName()}" }
            Analytics.track("show", ad, selected.getAdTypeName(), selected.getLoader().getAdType(), mutableMapOf("ecpm" to Decimals.round(selected.getEcpm(), 4), "network" to selected.getNetworkName()))
            val session = AdSession(logger, showingStates, selected.getLoader(), ad, options.pname)
            // Stored before show so the session can reach the caller's callback under the same ad
            // id. It starts with showing false.
            showingStates[ad.id] = ShowingAdState(options.callBack, false)
            selected.getLoader().show(ad, selected, session)
            session.startTimeout()
        }
    }

    abstract fun getPlatforms(): List<Platform>

    private fun selectBest(allPlatforms: List<Platform>): PlatformAd? {
        val ads = mutableListOf<PlatformAd>()
        val now = Clock.now()
        allPlatforms.forEach { p -> p.collectAds(now, ads) }

        // Zero ads give null, and one ad is returned without any price data being set.
        if (ads.size <= 1) return ads.firstOrNull()

        // Sorted by ecpm, highest first. For ecpms 5, 3 and 2, the leader records 3 as the
        // runner-up, and the other two record 5 as the winner.
        ads.sortWith { o1: PlatformAd, o2: PlatformAd -> (o2.getEcpm() compareTo o1.getEcpm()) }
        val leader = ads[0]
        val rival = ads[1]
        ads.forEachIndexed { index, ad ->
            if (index == 0) ad.setSecondName(rival.getEcpm(), rival.getNetworkName())
            else ad.setFirstName(leader.getEcpm(), leader.getNetworkName())
        }
        return leader
    }

    /**
     * Holds the caller's result callback for an ad being shown, with a mutable showing flag.
     */
    data class ShowingAdState(val callback: (Int, String, String) -> Unit, var showing: Boolean)

    /**
     * Carries a loaded ad with the platforms it was requested from, for selectBest to choose
     * among.
     */
    data class LoadData(val ad: AdUnit, val platforms: List<Platform>)
}
