package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.ConditionalEventHandler
import com.ralnotra.sdk.common.event.DirectEventHandler
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventSource

internal class RewardAdModule :
    AdController(
        "6",
        LifecycleEvent.AdRewardPreload.ordinal,
        LifecycleEvent.AdRewardShow.ordinal
    ), EventListener {
    override val platforms: List<Platform>
        get() = AdStatusRegistry.networks
            .mapNotNull { it.rewardPlatform() }

    override fun attach(queue: EventQueue) {
    }

    override fun eventSources(): List<EventSource<*>> = emptyList()

    override fun createEventHandlers(): List<EventHandler<*, *>> {
        return listOf(
            // 预加载需在初始化之后执行
            ConditionalEventHandler(LifecycleEvent.AdRewardPreload.ordinal, ::callPreload)
                .dependsOn(LifecycleEvent.Init.ordinal),
            DirectEventHandler(LifecycleEvent.AdRewardShow.ordinal, ::onShow),
        )
    }

}
