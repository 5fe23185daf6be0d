/*
 * Sets up the ad controller for type "6" ads and ties it to the reward preload and show lifecycle
 * events. It takes its platforms from the registry slots that offer a reward platform, and it adds
 * no queue setup and no pending events.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.event.EventDescriptor

internal class RewardAdModule :
    AdController(
        "6",
        LifecycleEvent.AdRewardPreload.ordinal,
        LifecycleEvent.AdRewardShow.ordinal
    ), EventListener {
    /**
     * Slots that return null from rewardPlatform are skipped.
     */
    override fun getPlatforms(): List<Platform> = AdRegistry.slots
            .mapNotNull { it.rewardPlatform() }

    override fun setupQueue(queue: EventRegistry) {
    }

    override fun getPendingEvents(): List<EventDescriptor<*>> = emptyList()

    override fun getEventHandlers(): List<EventHandler<*, *>> {
        return listOf(
            // 预加载需在初始化之后执行
            EventHandler<Boolean, Any?>(LifecycleEvent.AdRewardPreload.ordinal, ::callPreload)
                .dependsOn(LifecycleEvent.Init.ordinal),
            EventHandler<ShowingAdEntry, Any?>(LifecycleEvent.AdRewardShow.ordinal, ::onShow),
        )
    }

}
