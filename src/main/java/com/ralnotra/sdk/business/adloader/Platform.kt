/*
 * Base class for an ad platform that loads one ad at a time and caches it. requestLoad either
 * answers at once from the cache or queues the caller and starts a fetch. The fetch result is
 * applied through TaskExecutor: it stores the ad, clears the loading flag, notifies every queued
 * caller with 1 or 0 and, when retries are on, resets the attempt count or schedules another load.
 * show clears the cache before handing the ad to doShow.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.common.UnityMessageTarget
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.common.util.RetryBackoff

/**
 * Base class for one ad platform. Owns the loading state, the currently cached
 * ad, the retry timer and the pending `load` callers waiting on its result.
 */
abstract class Platform {

    open val cacheable: Boolean = true

    override fun toString(): String {
        return "name=${getAdName()},union=${getAdType()}"
    }

    open fun getAdName(): String {
        return UnityMessageTarget.defaultName
    }

    abstract fun getAdType(): String

    open val retryEnabled: Boolean = true

    abstract fun fetchPad(fn: (PlatformAd?, Throwable?) -> Unit)

    abstract fun doShow(ad: AdUnit, pad: PlatformAd, listener: AdSession)

    /** Whether this platform can load now; a preload waits only for the platforms that can. */
    abstract fun isReady(): Boolean

    // Drops the cached ad, then hands the given one to the platform.
    fun show(ad: AdUnit, pad: PlatformAd, listener: AdSession) {
        currentPad = null
        doShow(ad, pad, listener)
    }

    protected val retryTimer: RetryBackoff = RetryBackoff()
    var loading: Boolean = false
        private set

    /**
     * These are the callers waiting on the running fetch; the list is replaced after each result,
     * so each caller is notified once.
     */
    private var pendingCallbacks: MutableList<(String, Int) -> Unit> = ArrayList()

    // ===== ad caching =====
    protected var currentPad: PlatformAd? = null

    fun isPadStale(now: Long): Boolean = currentPad != null && !currentPad!!.isValid(now)

    /**
     * Adds a cached ad that is no longer valid to releasePads without clearing currentPad.
     */
    fun collectPad(now: Long, releasePads: MutableList<PlatformAd>) {
        if (isPadStale(now)) {
            releasePads.add(currentPad!!)
        }
    }

    /** Adds the cached ad while it can still be shown, so that it takes part in the bidding. */
    fun collectAds(now: Long, ads: MutableList<PlatformAd>) {
        if (hasLoadedPad(now)) ads.add(currentPad!!)
    }

    fun hasLoadedPad(now: Long): Boolean = currentPad != null && !currentPad!!.isExpired(now)

    /**
     * Ensures an ad is loaded. [ready] gets the platform name and 1 at once if
     * a loaded ad is cached; otherwise it waits for the running load and gets
     * 1 on success or 0 on failure. Failed loads are retried with backoff when
     * [retryEnabled] is set.
     */
    fun requestLoad(
        now: Long,
        ad: AdUnit,
        ready: ((String, Int) -> Unit)?,
    ) {
        if (hasLoadedPad(now)) {
            ready?.invoke(getAdName(), 1)
            return
        }
        if (ready != null) {
            pendingCallbacks.add(ready)
        }
        if (loading) {
            return
        }
        loading = true
        AppLogger.info { "load start,adType=${ad.adType},${getAdName()}" }
        // The attempt count is read before the fetch starts, so the error report below uses the
        // count as of this load and fires only when it is a multiple of 20, e.g. 0, 20 or 40.
        val count = retryTimer.attempts
        fetchPad { pad, error ->
            if (error != null) {
                AppLogger.error { "load fail,adType=${ad.adType},${getAdName()},${error}" }
                if (count % 20 == 0) {
                    Analytics.report(
                        "error",
                        ad,
                        getAdName(),
                        getAdType(),
                        mutableMapOf(
                            "msg" to "load fail,${error.message}",
                            "event" to "stuff",
                            "attempt" to count.toString(),
                        ),
                    )
                }
            } else {
                AppLogger.info { "load success,adType=${ad.adType},${getAdName()},ecpm=${pad!!.getEcpm()},network=${pad.getNetworkName()}" }
            }
            TaskExecutor.execute {
                // A failed fetch stores null, which drops any cached ad.
                currentPad = pad
                val status = if (error != null) 0 else 1
                loading = false
                if (pendingCallbacks.isNotEmpty()) {
                    for (callback in pendingCallbacks) {
                        callback(getAdName(), status)
                    }
                    pendingCallbacks = ArrayList()
                }
                if (retryEnabled) {
                    if (status == 1) {
                        // This resets the attempt count that the next load reads for its error
                        // report.
                        retryTimer.attempts = 0
                    } else {
                        val delay = retryTimer.nextDelay()
                        TaskExecutor.schedule(delay) {
                            // The retry passes no callback, so it only refills the cache, and it
                            // uses a new AdUnit with the same type and an empty second argument.
                            requestLoad(Clock.now(), AdUnit(ad.adType, ""), null)
                        }
                    }
                }
            }
        }
    }
}
