/*
 * Loads and caches one banner ad per platform. loadBanner starts at most one load at a time, and
 * guards the result callback so that only the first of the platform result and an optional
 * 15-second timeout counts. The result is stored through the task executor. show clears the cache
 * before displaying, and collectExpiredPad hands an invalid cached pad to the caller for release.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.AppLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

abstract class BannerPlatform {

    // When set, a banner load without a result after 15 seconds fails with a timeout.
    open val loadTimeoutEnabled: Boolean = false

    abstract fun getName(): String

    abstract fun getUnionId(): String

    override fun toString(): String {
        return "name=${getName()},union=${getUnionId()}"
    }

    // ===== banner pad caching =====

    private var currentPad: AdPad? = null

    open fun getCurrentPad(): AdPad? = currentPad

    abstract fun loadPad(onResult: (AdPad?, Throwable?) -> Unit)

    abstract fun showPad(pad: AdPad, position: AdModule.Position)

    open fun hidePad(pad: AdPad, position: AdModule.Position) {}

    // Drops the cached pad, then shows the given one.
    fun show(pad: AdPad, position: AdModule.Position) {
        setCurrentPad(null)
        showPad(pad, position)
    }

    /**
     * Joins app id, user id, device id and session id with "^", putting an empty string for any
     * missing id so every id keeps its position; e.g. app "a", no user, device "d" and session "s"
     * give "a^^d^s".
     */
    fun buildCacheKey(): String {
        return buildList {
            add(AdConfig.identity().appId)
            add(AdConfig.identity().userId() ?: "")
            add(AdConfig.identity().deviceId() ?: "")
            add(AdConfig.session.id() ?: "")
        }.joinToString("^")
    }

    open fun setCurrentPad(pad: AdPad?) {
        currentPad = pad
    }

    /**
     * Adds the pad only when one is cached and reports itself invalid; the cache itself is not
     * cleared here.
     */
    fun collectExpiredPad(now: Long, releasePads: MutableList<AdPad>) {
        if (getCurrentPad()?.isValid(now) == false) {
            releasePads.add(getCurrentPad()!!)
        }
    }

    fun loadBanner(now: Long) {
        if (getCurrentPad() != null && getCurrentPad()!!.isReady(now)) {
            return
        }
        if (loading) {
            return
        }
        loading = true
        AppLogger.info { "load banner start,${getName()}" }

        // Only the first of the load result and the timeout is handled.
        val triggered = atomic(false)
        // On error the pad is null, and storing it clears the cached pad.
        val complete: (AdPad?, Throwable?) -> Unit = complete@{ pad, error ->
            if (!triggered.compareAndSet(false, true)) {
                return@complete
            }
            if (error != null) {
                AppLogger.error { "load banner fail,${getName()},${error}" }
            } else {
                AppLogger.info { "load banner success,${getName()},ecpm=${pad!!.getEcpm()},network=${pad.getNetworkName()}" }
            }
            // The loading flag reset and the cache write are posted to TaskExecutor rather than
            // done inside the platform callback.
            TaskExecutor.execute {
                loading = false
                setCurrentPad(pad)
            }
        }

        // Fail the load if no result arrives within 15 seconds
        if (loadTimeoutEnabled) {
            TaskExecutor.schedule(15.toDuration(DurationUnit.SECONDS)) {
                complete(null, Exception("timeout"))
            }
        }

        loadPad(complete)
    }

    private var loading: Boolean = false
}
