/*
 * Manages a single showing of an ad on one platform. It sends "view", "error" and "play" analytics
 * and settles the caller's callback, which is stored in the shared showingAds map under the ad id.
 * Close, show failure and timeout each remove that entry before invoking the callback, so only the
 * first of them to run reports a result. The reward flag and the playing pad are recorded during
 * playback and read later when the ad closes.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.business.RewardManager
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.Clock
import kotlin.time.Duration.Companion.seconds

class AdSession(
    private val logger: ClassLogger,
    private val showingAds: MutableMap<String, AdController.ShowingAdState>,
    private val platform: Platform,
    val ad: AdUnit,
    val pname: String,
) {
    /**
     * Captured when the session is created, so the "spent" value in the play event covers the
     * whole session.
     */
    private val startTime = Clock.now()
    private var playingPad: AdPad? = null
    private var rewarded = false

    fun onClose() {
        logger.log { "onClose-$platform" }
        val adnwName = platform.getAdName()
        val adnwType = platform.getAdType()
        // These stay null if onShow never recorded a pad, so runion and rcode are sent as null.
        val padUnion = playingPad?.unionName()
        val placement = playingPad?.getPlacement()

        val values = mutableMapOf(
            "pname" to pname,
            "runion" to padUnion,
            "rcode" to placement,
            "spent" to (Clock.now() - startTime).toString(),
            "got" to if (rewarded) "1" else "0",
        )
        Analytics.track(
            "play",
            ad,
            adnwName,
            adnwType,
            values
        )
        // Removing the entry first means a later timeout or failure finds nothing and cannot
        // invoke the callback a second time.
        showingAds.remove(ad.id)?.callback?.let {
            // Reward ads succeed only if onReward ran before this close. For example, a close
            // without a reward returns code 0 with AdRewardFail.
            if (ad.adType == "6") { // 激励视频
                if (rewarded) {
                    it.invoke(1, ResultFactory.of(AdStatus.Success), "")
                    RewardManager.instance().onRewarded()
                } else {
                    it.invoke(0, ResultFactory.of(AdStatus.AdRewardFail), "")
                }
            } else {
                it.invoke(1, ResultFactory.of(AdStatus.Success), "")
            }
        }
    }

    /**
     * Marking the entry as showing stops the timeout check in startTimeout from cancelling it.
     */
    fun onReward() {
        logger.log { "onReward-${platform}" }
        rewarded = true
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.showing = true
        }
    }

    fun onShowFail() {
        showingAds.remove(ad.id)?.callback?.invoke(0, ResultFactory.of(AdStatus.AdFail), "")
    }

    /**
     * Runs the close through TaskExecutor instead of calling it directly. onClose reads rewarded,
     * so a reward must be recorded before it runs.
     */
    fun postClose() {
        TaskExecutor.post(::onClose)
    }

    fun postReward() {
        TaskExecutor.post(::onReward)
    }

    fun reportClose(pad: AdPad) = Analytics.trackClose(ad, pad, pname)


    fun reportClick(pad: AdPad) {
        Analytics.trackClick(ad, pad, pname)
    }


    fun setPlayingPad(pad: AdPad) {
        playingPad = pad
        if (showingAds.containsKey(ad.id)) {
            showingAds[ad.id]?.showing = true
        }
    }

    /**
     * Role id, role name and server id are added to the view event only when the logged-in user
     * has a role.
     */
    fun onShow(pad: AdPad) {
        logger.log { "onShow,$platform" }
        val values = mutableMapOf<String, String?>("pname" to pname, "runion" to pad.unionName(), "rcode" to pad.getPlacement())


        if (AdConfig.loginInfo.hasRole()) {
            values["rid"] = AdConfig.loginInfo.roleId()
            values["rnm"] = AdConfig.loginInfo.roleName()
            values["sid"] = AdConfig.loginInfo.serverId()
        }

        Analytics.track(
            "view",
            ad, platform.getAdName(), platform.getAdType(), values
        )
        // The pad is stored and the entry marked as showing through TaskExecutor, not right away.
        TaskExecutor.post {
            setPlayingPad(pad)
        }
    }

    fun onShowError(error: Throwable) {
        logger.log { "onShowFail,$platform,error=${error.message}" }
        Analytics.track(
            "error",
            ad, platform.getAdName(), platform.getAdType(),
            mutableMapOf(
                "msg" to "show fail,${error.message}",
                "event" to "view"
            )
        )
        TaskExecutor.post(::onShowFail)
    }

    /**
     * After 180 seconds, an entry that is still present but not marked as showing is dropped and
     * reported with a Timeout callback. A missing entry gives a null state, and null == false is
     * false, so nothing happens in that case.
     */
    fun startTimeout() {
        val timeout = 180.0.seconds
        // 超时后仍未开始展示则按超时回调
        TaskExecutor.schedule(timeout) {
            val state = showingAds[ad.id]
            if (state?.showing == false) {
                Analytics.track(
                    "error", ad, platform.getAdName(), platform.getAdType(),
                    mutableMapOf(
                        "msg" to "show timeout,180",
                    )
                )
                showingAds.remove(ad.id)?.callback?.invoke(0, ResultFactory.of(AdStatus.Timeout), "")
            }
        }
    }
}
