package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.push.AnalyticsSender
import kotlinx.atomicfu.atomic

/** Counts the rewards this run has granted and reports each one. */
class RewardManager private constructor() {
    private val count = atomic(0)

    fun onRewarded() {
        AnalyticsSender.send("ad_reward", mapOf("count" to count.incrementAndGet()))
    }

    companion object {
        private val instance = RewardManager()
        fun instance() = instance
    }
}
