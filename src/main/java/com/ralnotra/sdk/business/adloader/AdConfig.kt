package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.standin.adnetwork.StandInAdNetwork

/**
 * Sets the ads up: registers the ad network's slots before any ad module needs them, and runs
 * app-open ads (load, show, stop) on the same controller as the other full-screen ads.
 */
class AdConfig : AdController("4", LifecycleEvent.AdAppOpenLoad.ordinal, LifecycleEvent.AdAppOpenShow.ordinal),
    EventListener {

    // Set by stop: a show still waiting for its ad then ends instead of showing it.
    private var stopped = false

    override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
        EventHandler<Boolean, Any?>(LifecycleEvent.AdAppOpenLoad.ordinal, ::callPreload)
            .dependsOn(LifecycleEvent.Init.ordinal),
        EventHandler<ShowingAdEntry, Any?>(LifecycleEvent.AdAppOpenShow.ordinal, { id, options, ctx ->
            stopped = false
            onShow(id, options, ctx)
        }),
        EventHandler<Any?, Any?>(LifecycleEvent.AdAppOpenStop.ordinal, { _, _, _ -> stopped = true }),
    )

    override fun getPendingEvents(): List<EventDescriptor<*>> = emptyList()

    override fun setupQueue(bus: EventRegistry) {
        StandInAdNetwork.slots.forEach { AdRegistry.register(it) }
    }

    override fun interceptShow(ad: AdUnit, options: ShowingAdEntry): Boolean {
        if (!stopped) return false
        logger.log { "appOpen,stopped,pname=${options.pname}" }
        options.callBack(0, ResultFactory.create(AdStatus.Fail), "")
        return true
    }

    override fun getPlatforms(): List<Platform> = AdRegistry.slots.mapNotNull { it.appOpenPlatform() }
}
