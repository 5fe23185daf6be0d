/*
 * Wires interstitial events into the ad controller: the preload event runs callPreload only after
 * the init event has been handled, the show event runs onShow, and the platforms it works with are
 * the primary loader of each registered slot.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry

class AdLoader : AdController("3", LifecycleEvent.AdInterPreload.ordinal, LifecycleEvent.AdInterShow.ordinal),
    EventListener {

    /**
     * The dependsOn link on the preload handler keeps a preload from running before init.
     */
    override fun getEventHandlers(): List<EventHandler<*, *>> {
        return listOf(
            EventHandler<Boolean, Any?>(LifecycleEvent.AdInterPreload.ordinal, ::callPreload)
                .dependsOn(LifecycleEvent.Init.ordinal),
            EventHandler<ShowingAdEntry, Any?>(LifecycleEvent.AdInterShow.ordinal, ::onShow),
        )
    }

    override fun getPendingEvents(): List<EventDescriptor<*>> =
        emptyList()

    override fun setupQueue(queue: EventRegistry) {
    }

    override fun getPlatforms(): List<Platform> {
        return AdRegistry.slots.mapNotNull { it.interstitialPlatform() }
    }
}
